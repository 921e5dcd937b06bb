// Stand-in for the game's template pool: what the stand-in's plainest jigsaw structure reads of it.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The elements a jigsaw structure draws its pieces from; the stand-in keeps each element's type and template. */
public final class StructureTemplatePool {
    /** A template pool file: its {@code elements}, each a {@code weight} and an {@code element}; other fields are not read. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.<StructureTemplatePool>mapCodec(i -> i.group(
                    WeightedElement.CODEC.codec().listOf().fieldOf("elements").forGetter(pool -> pool.elements))
            .apply(i, StructureTemplatePool::new)).codec();

    private static final Identifier SINGLE = Identifier.withDefaultNamespace("single_pool_element");
    private static final Identifier LEGACY_SINGLE = Identifier.withDefaultNamespace("legacy_single_pool_element");

    private final List<WeightedElement> elements;

    private StructureTemplatePool(List<WeightedElement> elements) {
        this.elements = List.copyOf(elements);
    }

    /** The template of the first element that places one (a single or legacy single pool element). */
    public Optional<Identifier> firstTemplate() {
        for (WeightedElement entry : elements) {
            Identifier type = Identifier.tryParse(entry.element().elementType());
            if ((SINGLE.equals(type) || LEGACY_SINGLE.equals(type)) && entry.element().location().isPresent()) {
                return entry.element().location();
            }
        }
        return Optional.empty();
    }

    /**
     * An element of a pool.
     *
     * @param elementType its {@code element_type}, such as {@code minecraft:single_pool_element}
     * @param location    the template it places, when it names one
     */
    record Element(String elementType, Optional<Identifier> location) {
        /**
         * Any element_type text reads here, known or not; the game's element codec dispatches on
         * the registered type and rejects unknown ones.
         */
        static final MapCodec<Element> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.STRING.fieldOf("element_type").forGetter(Element::elementType),
                        Identifier.CODEC.optionalFieldOf("location").forGetter(Element::location))
                .apply(i, Element::new));
    }

    /**
     * An element with its weight.
     *
     * @param element the element
     * @param weight  its weight, 1 to 150
     */
    record WeightedElement(Element element, int weight) {
        static final MapCodec<WeightedElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        Element.CODEC.codec().fieldOf("element").forGetter(WeightedElement::element),
                        Codec.intRange(1, 150).fieldOf("weight").forGetter(WeightedElement::weight))
                .apply(i, WeightedElement::new));
    }
}
