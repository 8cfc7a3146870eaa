package com.calbeto.data.api.marshalling.convert;

import java.math.BigDecimal;

public class DecimalConverter extends AbstractConverter<Number, BigDecimal>
{

	@Override
	public MarshalledForm getMarshalledForm()
	{
		return MarshalledForm.Number;
	}

	@Override
	public Number convertToMarshalledJsonForm( BigDecimal value )
	{
		return value;
	}

	@Override
	public BigDecimal convertFromMarshalledJsonForm( Number value )
	{
		if ( value instanceof BigDecimal )
		{
			return ( BigDecimal )value;
		}
		else
		{
			// Read from the number's own decimal text, so 0.1f stays 0.1 and a long keeps all
			// its digits.
			return new BigDecimal( value.toString() );
		}
	}

	@Override
	public BigDecimal convertFromString( String value )
	{
		return new BigDecimal( removeCommas( value ) );
	}

}
