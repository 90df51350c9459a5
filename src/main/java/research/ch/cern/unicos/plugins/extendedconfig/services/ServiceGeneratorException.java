/*
 * A GenerationException subtype built from a message alone, so any handler catching
 * GenerationException also catches it.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services;

import research.ch.cern.unicos.plugins.interfaces.GenerationException;

public class ServiceGeneratorException extends GenerationException
{

  private static final long serialVersionUID = 6909199057898215874L;

  /**
   * Passes the message to the parent unchanged; no cause is kept.
   */
  public ServiceGeneratorException(String message) {
    super(message);
  }
}
