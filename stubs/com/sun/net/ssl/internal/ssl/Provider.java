// Stand-in: JDK 17 no longer has this provider class. It is a plain, empty security provider that
// ProColServer can register; the JDK's own JSSE does all the TLS work.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
  public Provider()
  {
    // This registers no services, unlike the old JDK class, which offered JSSE algorithms itself.
    super("ProColSSL", "1.0", "Stand-in for the removed JSSE provider class; TLS is done by the JDK's own provider");
  }
}
