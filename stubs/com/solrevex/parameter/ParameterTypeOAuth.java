// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A token parameter obtained through an OAuth mechanism.
 */
public class ParameterTypeOAuth extends ParameterTypePassword {

	private final OAuthMechanism mechanism;

	public ParameterTypeOAuth(String key, String description, OAuthMechanism mechanism) {
		super(key, description);
		this.mechanism = mechanism;
	}

	public OAuthMechanism getOAuthMechanism() {
		return mechanism;
	}
}
