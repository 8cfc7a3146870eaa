/*
 * Maps Float to a JSON number unchanged and reads numbers or strings back into a Float, stripping
 * commas through removeCommas first.
 */
package com.calbeto.data.api.marshalling.convert;

public class FloatConverter extends AbstractConverter<Number, Float>
{

	@Override
	public MarshalledForm getMarshalledForm()
	{
		return MarshalledForm.Number;
	}

	@Override
	public Number convertToMarshalledJsonForm( Float value )
	{
		return value;
	}

	@Override
	public Float convertFromMarshalledJsonForm( Number value )
	{
		// Goes through text, so a Double 0.1 is read as "0.1" and parsed as a float, and a long's
		// digits are parsed as a float.
		return convertFromString( value.toString() );
	}

	@Override
	public Float convertFromString( String value )
	{
		return Float.valueOf( removeCommas( value ) );
	}

}
