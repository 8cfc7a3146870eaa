/*
 * Checked exception for invalid extension definitions, raised during registration and
 * initialization, and rethrown unchecked by Extension.getNamespaces.
 */
package com.calbeto.data.api.marshalling.extension;

public class ExtensionDefinitionException extends Exception 
{
	public ExtensionDefinitionException()
	{
	}

	public ExtensionDefinitionException(String message)
	{
		super(message);
	}

	public ExtensionDefinitionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ExtensionDefinitionException(Throwable cause)
	{
		super(cause);
	}


}
