// Stand-in for the RPC layer's SSL security levels, named as the method options' levels are.
package com.google.net.ssl;

/** How calls are protected on the wire. */
public enum SslSecurityLevel { NONE, INTEGRITY, PRIVACY }
