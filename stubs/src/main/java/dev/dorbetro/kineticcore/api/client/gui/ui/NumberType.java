// Stand-in for the platform's number field kinds: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

/** What kind of number a number field holds. */
public enum NumberType {
    INT,
    DECIMAL
}
