package research.ch.cern.unicos.plugins.extendedconfig.services.recipes;

/**
 * Thrown when a recipe class or instance file can't be read or written.
 */
public class RcpParserException extends Exception
{

	private static final long serialVersionUID = 3155640815672071245L;

	/**
	 * @param message
	 *            the problem
	 * @param cause
	 *            the exception that caused it
	 */
	public RcpParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
