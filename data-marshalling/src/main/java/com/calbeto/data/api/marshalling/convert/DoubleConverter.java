/*
 * Maps Double to a JSON number unchanged and reads numbers or strings back into a Double,
 * stripping commas through removeCommas first.
 */
package com.calbeto.data.api.marshalling.convert;

public class DoubleConverter extends AbstractConverter<Number, Double>
{

	@Override
	public MarshalledForm getMarshalledForm()
	{
		return MarshalledForm.Number;
	}

	@Override
	public Number convertToMarshalledJsonForm( Double value )
	{
		return value;
	}

	@Override
	public Double convertFromMarshalledJsonForm( Number value )
	{
		// Going through the text form means an Integer 5 becomes "5" and then 5.0.
		return convertFromString( value.toString() );
	}

	@Override
	public Double convertFromString( String value )
	{
		return Double.valueOf( removeCommas( value ) );
	}

}
