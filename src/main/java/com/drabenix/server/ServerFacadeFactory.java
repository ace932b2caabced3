package com.drabenix.server;

/**********************************************************************
 * This class provides a factory mechanism that constructs and returns a
 * ServerFacade.
 **********************************************************************/
public final class ServerFacadeFactory
{
  /**
   * Static factory only; not instantiable.
   */
  private ServerFacadeFactory() {}

  /**********************************************************************
   * Returns a ServerFacadeImpl
   * 
   * @return (ServerFacadeImpl)
   * @throws Exception
   **********************************************************************/
  public static ServerFacade getServer()
    throws Exception
  {
    // Returns a new instance on every call; the components it delegates to are static and shared.
    return new ServerFacadeImpl();
  }
}
