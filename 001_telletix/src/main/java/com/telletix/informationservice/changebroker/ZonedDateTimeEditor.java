/*
 * Property editor that turns text, Date, Calendar or any other object into a ZonedDateTime. It
 * writes the value back out as ISO offset text through DateTimeHelper.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.util.DateTimeHelper;

import java.beans.PropertyEditorSupport;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

public class ZonedDateTimeEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(DateTimeHelper.parse(text));
    }

    @Override
    public void setValue(Object value) {
        // Null and ZonedDateTime values are stored as they are. Date and Calendar keep their
        // instant but are placed in the JVM default zone. Any other object is parsed from its
        // toString() text.
        if (value == null || value instanceof ZonedDateTime) {
            super.setValue(value);
        } else if (value instanceof Date) {
            super.setValue(Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()));
        } else if (value instanceof Calendar) {
            super.setValue(((Calendar) value).toInstant().atZone(ZoneId.systemDefault()));
        } else {
            super.setValue(DateTimeHelper.parse(value.toString()));
        }
    }

    @Override
    public ZonedDateTime getValue() {
        // The cast relies on the overridden setValue. That method stores a ZonedDateTime or null
        // directly, or otherwise stores whatever DateTimeHelper.parse returns.
        return (ZonedDateTime) super.getValue();
    }

    @Override
    public String getAsText() {
        return DateTimeHelper.toIsoOffsetFormat(this.getValue());
    }
}
