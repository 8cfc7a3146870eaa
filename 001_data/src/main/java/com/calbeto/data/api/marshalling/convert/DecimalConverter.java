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
			// new BigDecimal(double) keeps the exact binary value. Float 0.1f becomes
			// 0.100000001490116119384765625, and longs above 2^53 lose digits.
			return new BigDecimal( value.doubleValue() );
		}
	}

	@Override
	public BigDecimal convertFromString( String value )
	{
		return new BigDecimal( removeCommas( value ) );
	}

}
