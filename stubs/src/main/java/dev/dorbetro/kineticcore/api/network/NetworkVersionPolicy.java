// Stand-in for the platform's channel version policy: the members this project calls.
package dev.dorbetro.kineticcore.api.network;

/** Which remote channel versions a channel accepts. */
public enum NetworkVersionPolicy {
    /** Any version, or none. */
    ANY
}
