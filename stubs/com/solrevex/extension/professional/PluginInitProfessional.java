// Stand-in for another extension of the host program (the professional extension), which the
// cloud connectivity plug-in names only to verify the installation.
package com.solrevex.extension.professional;

/**
 * Initializer of the professional extension; it does nothing here.
 */
public class PluginInitProfessional {
}
