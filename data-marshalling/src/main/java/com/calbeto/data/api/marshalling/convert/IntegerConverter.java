/*
 * Maps Integer to a JSON number unchanged and reads numbers or strings back into an Integer,
 * stripping commas through removeCommas first.
 */
package com.calbeto.data.api.marshalling.convert;

public class IntegerConverter extends AbstractConverter<Number, Integer>
{

	@Override
	public MarshalledForm getMarshalledForm()
	{
		return MarshalledForm.Number;
	}

	@Override
	public Number convertToMarshalledJsonForm( Integer value )
	{
		return value;
	}

	@Override
	public Integer convertFromMarshalledJsonForm( Number value )
	{
		if ( value instanceof Integer )
		{
			return ( Integer )value;
		}
		else
		{
			// Other number types are converted through their string form
			return convertFromString( value.toString() );
		}
	}

	@Override
	public Integer convertFromString( String value )
	{
		// Integer.valueOf accepts only whole numbers in int range, so a Double 3.0 arriving as
		// "3.0" throws NumberFormatException, as does a Long above 2147483647.
		return Integer.valueOf( removeCommas( value ) );
	}

}
