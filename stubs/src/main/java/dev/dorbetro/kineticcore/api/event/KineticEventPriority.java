// Stand-in for the platform's event priorities: the members this project calls.
package dev.dorbetro.kineticcore.api.event;

/** When a listener runs among those of one event: in the order declared here. */
public enum KineticEventPriority {
    HIGH,
    NORMAL
}
