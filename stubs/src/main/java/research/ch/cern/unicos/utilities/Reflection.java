/* Stand-in for UAB: reflective method calls. Written for the ExtendedConfigGenerator plug-in from its calls; not UAB's code. */
package research.ch.cern.unicos.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods by name.
 */
public final class Reflection {

    /**
     * Signals that a reflective call failed.
     */
    public static class ReflectionCallException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Creates the exception.
         *
         * @param message what went wrong
         * @param cause the cause (may be null)
         */
        public ReflectionCallException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private Reflection() {
    }

    /**
     * Calls a public method of an object, found by name and argument count.
     *
     * @param target the object
     * @param methodName the method name
     * @param args the arguments
     * @return the method's result
     * @throws ReflectionCallException if the target is null, no such method exists or the call fails
     */
    public static Object methodInvoker(Object target, String methodName, Object... args) throws ReflectionCallException {
        if (target == null) {
            throw new ReflectionCallException("Can't call " + methodName + " on a null object", null);
        }
        Object[] arguments = args == null ? new Object[0] : args;
        Method found = null;
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                found = method;
                break;
            }
        }
        if (found == null) {
            throw new ReflectionCallException("No public method " + methodName + " with " + arguments.length + " argument(s) in "
                    + target.getClass().getName(), null);
        }
        try {
            return found.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new ReflectionCallException("The call of " + methodName + " failed: " + cause, cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectionCallException("Can't call " + methodName + " on " + target.getClass().getName() + ": " + e.getMessage(), e);
        }
    }
}
