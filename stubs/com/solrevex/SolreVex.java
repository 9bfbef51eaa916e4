// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex;

/**
 * The host program's main class.
 */
public class SolreVex {
}
