/* Stand-in for UAB: the base of the device type factories. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

/**
 * The base of the device type factories, holding their exceptions.
 */
public abstract class BaseDeviceTypeFactory {

    /**
     * Signals that the device type definitions can't be loaded.
     */
    public static class CouldNotGetDeviceTypeFactoryException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Creates the exception.
         *
         * @param message what went wrong
         * @param cause the cause (may be null)
         */
        public CouldNotGetDeviceTypeFactoryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Signals that a device type has no definition.
     */
    public static class DeviceTypeDefinitionMissingException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Creates the exception.
         *
         * @param message what is missing
         */
        public DeviceTypeDefinitionMissingException(String message) {
            super(message);
        }
    }
}
