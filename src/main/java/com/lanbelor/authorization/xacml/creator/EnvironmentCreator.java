/*
 * Builds XACML current-date, current-time and current-dateTime environment attributes from a given
 * Date or from the clock. Each value carries the JVM default time zone's offset in minutes at that
 * instant. Each no-argument overload only captures the current time and delegates. A URI parse
 * failure is printed and yields null.
 */
package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.DateAttribute;
import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.attr.TimeAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;

public class EnvironmentCreator implements Serializable {
    
    private static final long serialVersionUID = 3729592502866013665L;

    // ENVIRONMENT
    public Attribute createDateEnvironment() {
    	return createDateEnvironment(new Date(System.currentTimeMillis()));
    }
    
    public Attribute createDateEnvironment(Date date) {
		try {
			URI dateId = new URI("urn:oasis:names:tc:xacml:1.0:environment:current-date");
			// getOffset returns milliseconds, and dividing by 60000 gives minutes. For example, a
			// zone at +01:00 gives 3,600,000 ms, which becomes 60. The same value is passed as
			// both the value's zone and the default zone.
			int tz = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
			// The instant is cut back to midnight in the system zone, so the date part is the
			// local calendar day. For example, 23:30 local time on a day becomes 00:00 local time
			// on that same day.
			Date day = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toInstant());
			return new Attribute(dateId, null, null, new DateAttribute(day, tz, tz));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    public Attribute createTimeEnvironment() {
    	return createTimeEnvironment(new Date(System.currentTimeMillis()));
    }
    
    public Attribute createTimeEnvironment(Date date) {
		try {
		    URI timeId = new URI("urn:oasis:names:tc:xacml:1.0:environment:current-time");
		    int tz = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
		    // The second argument is the extra nanoseconds, set to 0, so the precision stays at
		    // the Date's milliseconds.
		    return new Attribute(timeId, null, null, new TimeAttribute(date, 0, tz, tz));
		} catch (URISyntaxException e) {
		    	e.printStackTrace();
		}
		return null;
    }
    
    public Attribute createDateTimeEnvironment() {
    	return createDateTimeEnvironment(new Date(System.currentTimeMillis()));
    }
    
    public Attribute createDateTimeEnvironment(Date date) {
		try {
		    URI dateTimeId = new URI("urn:oasis:names:tc:xacml:1.0:environment:current-dateTime");
		    int tz = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
		    return new Attribute(
		    		dateTimeId, null, null, new DateTimeAttribute(date, 0, tz, tz));
		} catch (URISyntaxException e) {
		    	e.printStackTrace();
		}
		return null;
    }
}
