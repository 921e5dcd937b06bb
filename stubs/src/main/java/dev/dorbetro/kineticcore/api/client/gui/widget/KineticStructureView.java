// Stand-in for the platform's 3D structure view: draws nothing, records what it is given, picks from above.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shows a block snapshot with marker boxes and entities. Here it keeps what it is given and picks
 * as a view from straight above: the snapshot's columns fill the box (one square cell per column,
 * sized to fit), and a left click reports the highest shown marker over the column and the
 * column's topmost block.
 */
public final class KineticStructureView extends KineticControl {
    private static final float DEFAULT_YAW = 45.0F;
    private static final float DEFAULT_PITCH = 30.0F;

    @Nullable
    private KineticBlockSnapshot snapshot;
    private List<Marker> markers = List.of();
    @Nullable
    private List<KineticBlockSnapshot.EntityEntry> entities;
    @Nullable
    private String selectedKey;
    private Set<String> selectedKeys = Set.of();
    private boolean markersShown = true;
    @Nullable
    private Float loading;
    @Nullable
    private Component message;
    private CameraState camera = new CameraState(0, 0, 0, DEFAULT_YAW, DEFAULT_PITCH, 16.0F);
    private boolean framed;
    private boolean released;
    @Nullable
    private PickListener pickListener;

    /** An empty view in the box at x, y of the given size. */
    public KineticStructureView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** A box drawn around something in the structure, in block coordinates, with a label and a colour (0 for none). */
    public record Marker(String key, Component label, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, int color) {
    }

    /** Where the camera looks (a point in blocks), from which angles, and from how far. */
    public record CameraState(double targetX, double targetY, double targetZ, float yaw, float pitch, float distance) {
    }

    /** Told about clicks in the view. */
    public interface PickListener {
        /** A click on a marker, or on no marker. */
        void clicked(@Nullable Marker marker, MouseInput input);

        /** A click with the marker and the snapshot cell under it (either may be null) and the snapshot's scale. */
        default void clicked(@Nullable Marker marker, @Nullable BlockPos cell, int scale, MouseInput input) {
            clicked(marker, input);
        }

        /** A marker was activated (double-clicked). */
        default void activated(Marker marker) {
        }
    }

    /** Sets what clicks are reported to. */
    public void setPickListener(@Nullable PickListener pickListener) {
        this.pickListener = pickListener;
    }

    /** Shows a snapshot (null for none); a shown snapshot ends the loading state. */
    public void setSnapshot(@Nullable KineticBlockSnapshot snapshot) {
        this.snapshot = snapshot;
        if (snapshot == null) return;
        loading = null;
        if (!framed) frame();
    }

    /** The snapshot shown, null when none. */
    @Nullable
    public KineticBlockSnapshot snapshot() {
        return snapshot;
    }

    /** Replaces the marker boxes. */
    public void setMarkers(List<Marker> markers) {
        this.markers = List.copyOf(markers);
    }

    /** The marker boxes given. */
    public List<Marker> markers() {
        return markers;
    }

    /** Whether marker boxes are drawn and picked. */
    public void setMarkersShown(boolean markersShown) {
        this.markersShown = markersShown;
    }

    /** Whether marker boxes are drawn and picked. */
    public boolean markersShown() {
        return markersShown;
    }

    /** Marks the current marker and the selected ones. */
    public void setSelection(@Nullable String current, Collection<String> selected) {
        this.selectedKey = current;
        this.selectedKeys = Set.copyOf(selected);
    }

    /** The current marker's key, null when none. */
    @Nullable
    public String selectedKey() {
        return selectedKey;
    }

    /** The keys of the selected markers. */
    public Set<String> selectedKeys() {
        return selectedKeys;
    }

    /** Replaces the entities drawn, in the snapshot's cells (null for the snapshot's own). */
    public void setEntities(@Nullable List<KineticBlockSnapshot.EntityEntry> entities) {
        this.entities = entities == null ? null : List.copyOf(entities);
    }

    /** The entities given, null when none were. */
    @Nullable
    public List<KineticBlockSnapshot.EntityEntry> entities() {
        return entities;
    }

    /** Shows a loading bar at share (0 to 1) until a snapshot is shown. */
    public void setLoading(float share) {
        loading = share;
    }

    /** The loading share shown, null when none is. */
    @Nullable
    public Float loading() {
        return loading;
    }

    /** Shows a message over the view (null for none). */
    public void setMessage(@Nullable Component message) {
        this.message = message;
    }

    /** The message shown, null when none is. */
    @Nullable
    public Component message() {
        return message;
    }

    /** The camera. */
    public CameraState cameraState() {
        return camera;
    }

    /** Puts the camera back where it was. */
    public void restoreCamera(CameraState camera) {
        this.camera = camera;
        framed = true;
    }

    /** Frames the snapshot (the next one given, when none is shown) from the default angles. */
    public void resetView() {
        framed = false;
        if (snapshot != null) frame();
    }

    private void frame() {
        int scale = snapshot.scale();
        double sx = snapshot.sizeX() * scale;
        double sy = snapshot.sizeY() * scale;
        double sz = snapshot.sizeZ() * scale;
        camera = new CameraState(sx / 2, sy / 2, sz / 2, DEFAULT_YAW, DEFAULT_PITCH,
                (float) (1.5 * Math.max(sx, Math.max(sy, sz))));
        framed = true;
    }

    /** Turns the camera to look at a point in blocks. */
    public void lookAt(double x, double y, double z) {
        camera = new CameraState(x, y, z, camera.yaw(), camera.pitch(), camera.distance());
        framed = true;
    }

    /** Moves the camera's target one block for an arrow key; false for any other key. */
    public boolean panWithArrow(KeyInput input) {
        double dx = input.key() == KeyInput.RIGHT ? 1 : input.key() == KeyInput.LEFT ? -1 : 0;
        double dz = input.key() == KeyInput.DOWN ? 1 : input.key() == KeyInput.UP ? -1 : 0;
        if (dx == 0 && dz == 0) return false;
        lookAt(camera.targetX() + dx, camera.targetY(), camera.targetZ() + dz);
        return true;
    }

    /** Frees what the view holds on the graphics side. */
    public void release() {
        released = true;
    }

    /** Whether release was called. */
    public boolean released() {
        return released;
    }

    @Override
    public void mouseClicked(MouseInput input) {
        if (pickListener == null || !input.isLeft()) return;
        if (snapshot == null) {
            pickListener.clicked(null, null, 0, input);
            return;
        }
        double cell = Math.min((double) width() / snapshot.sizeX(), (double) height() / snapshot.sizeZ());
        int cx = (int) Math.floor((input.x() - x()) / cell);
        int cz = (int) Math.floor((input.y() - y()) / cell);
        int scale = snapshot.scale();
        if (cx < 0 || cz < 0 || cx >= snapshot.sizeX() || cz >= snapshot.sizeZ()) {
            pickListener.clicked(null, null, scale, input);
            return;
        }
        Marker hit = null;
        if (markersShown) {
            for (Marker marker : markers) {
                boolean over = marker.minX() < (cx + 1) * scale && marker.maxX() > cx * scale
                        && marker.minZ() < (cz + 1) * scale && marker.maxZ() > cz * scale;
                if (over && (hit == null || marker.maxY() > hit.maxY())) hit = marker;
            }
        }
        BlockPos top = null;
        for (int y = snapshot.sizeY() - 1; y >= 0 && top == null; y--) {
            int index = snapshot.index(cx, y, cz);
            BlockState state = index == 0 ? null : snapshot.paletteState(index);
            if (index != 0 && (state == null || !state.isAir())) top = new BlockPos(cx, y, cz);
        }
        pickListener.clicked(hit, top, scale, input);
    }

    @Override
    public void render(KineticGraphics g) {
        if (message != null) g.wrappedText(message, x() + 8, y() + height() / 2, width() - 16, -1);
    }
}
