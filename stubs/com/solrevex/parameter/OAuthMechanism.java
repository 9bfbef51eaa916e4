// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.parameter;

/**
 * A way to obtain a token: start gives the address where the user authorizes, end exchanges the code.
 */
public interface OAuthMechanism {

	String startOAuth();

	String endOAuth(String code);

	String getToken();

	boolean isOAuth2();
}
