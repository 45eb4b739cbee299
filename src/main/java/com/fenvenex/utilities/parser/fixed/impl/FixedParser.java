/*
 * Pull parser that turns a byte stream into events one line at a time, using a FixedSpecification
 * to cut each line into fields. hasNext peeks one byte to detect the end of input and, the first
 * time input runs out, switches curEvent to ENDDATA. next reads a line, emits one FIELD event per
 * field of the line's record type that fits, then one NEWLINE event, and returns ENDDATA once
 * input is exhausted. A specification must be set before either call, and callers alternate
 * hasNext and next until hasNext returns false.
 */
package com.fenvenex.utilities.parser.fixed.impl;

import com.fenvenex.utilities.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FixedParser {

  public static final int STARTDATA_EVENT = 0;
  public static final int ENDDATA_EVENT   = 1;
  public static final int FIELD_EVENT     = 2;
  public static final int NEWLINE_EVENT   = 3;

  private PushbackInputStream inputStream = null;
  private boolean trimFields      = false;
  private int curCol              = 1;
  private FixedSpecification specification = null;

  /**
   * Holds STARTDATA until hasNext finds the end of input, then ENDDATA, which next returns and
   * hasNext then answers false to.
   */
  Event curEvent = null;

  public FixedParser(InputStream inputStream, boolean trimFields) {
    this.inputStream = new PushbackInputStream(inputStream);
    this.trimFields  = trimFields;
    curEvent = new Event(FixedParser.STARTDATA_EVENT);
  }

  public void setSpecification(FixedSpecification specification) {
    this.specification = specification;
  }

  /**
   * End of data is judged by reading one byte ahead and pushing it back, so a stream that blocks
   * momentarily is waited for.
   */
  public boolean hasNext() {
    if (specification == null)
      throw new RuntimeException("No Specification provided.");
    if (eventList.size() > 0) return true;
    try {
      int cc = inputStream.read();
      if (cc >= 0) {
        inputStream.unread(cc);
        return true;
      } else {
        if (curEvent.eventType == FixedParser.ENDDATA_EVENT)
          return false;
        else {
          curEvent = new Event(FixedParser.ENDDATA_EVENT);
          return true;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Event overrideNext = null;
  private String buffer = null;
  /**
   * Queue of the current line's events, handed out front first by next and refilled only when it
   * is empty.
   */
  private ArrayList<Event> eventList = new ArrayList<Event>();

  // Reads one line into the buffer, dropping form feeds.
  private void loadBuffer() throws IOException {
    int cc;
    cc = inputStream.read();
    buffer = "";
    // Reads up to a newline or the end of the stream, so a carriage return before the newline
    // stays in the line.
    while (cc >= 0 && ( cc != '\n')) {
      if (cc != '\f') {
        byte ns[] = new byte[1];
        ns[0] = (byte) cc;
        // Each byte is decoded alone as US-ASCII, so bytes above 127 become the replacement
        // character.
        buffer = buffer + new String(ns, StandardCharsets.US_ASCII);
      }
      cc = inputStream.read();
    }
    eventList = new ArrayList<Event>();
  }

  private boolean isFirst = true;

  public Event next() {
    if (specification == null)
      throw new RuntimeException("No Specification provided.");
    try {
      if (overrideNext != null) {
        Event response = overrideNext.duplicate();
        overrideNext = null;
        return response;
      } else {
        if (eventList.size() > 0) {
          return eventList.remove(0);
        } else if (curEvent.eventType == FixedParser.ENDDATA_EVENT) {
          // hasNext found no input left
          return curEvent;
        } else {
          if (buffer == null)
            loadBuffer();
            // Split the line into field events according to its record type.
            FixedSpecification.Record recordType = this.specification.getRecordType(this.buffer);
            // Fields come in the record's insertion order, and start is a zero-based offset: start
            // 3 and length 4 on ABCDEFGHIJ give DEFG, while a 6-character line skips that field
            // because 6 < 7.
            for (String field : recordType.getFields().keySet()) {
              FixedSpecification.Field ff = recordType.getField(field);
              if (buffer.length() >= ff.getStart()+ff.getLength()) {
                String value = buffer.substring(ff.getStart(), ff.getStart()+ff.getLength());
                if (this.trimFields)
                  value = value.trim();
                Event event = new Event(FixedParser.FIELD_EVENT, field, value);
                eventList.add(event);
              }
            }
            buffer = null;
            // Every line ends with a NEWLINE_EVENT, also a line where no field fits.
            eventList.add(new Event(FixedParser.NEWLINE_EVENT));
            return eventList.remove(0);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean isPrintable(int bb) {
    if (bb >= 32 && bb < 126)
      return true;
    else
      return false;
  }

  /**
   * Inner class, so each event reads the owning parser's trimFields when it is built.
   */
  public class Event {
    private int eventType = STARTDATA_EVENT;
    private String fieldName = null;
    private String value = null;

    public Event(int eventType) {
      this.eventType = eventType;
    }

    public Event(int eventType, String fieldName, String value) {
      this.eventType = eventType;
      this.fieldName = fieldName;
      if (trimFields && StringUtil.isValid(value))
        this.value = value.trim();
      else
        this.value = value;
    }

    public Event duplicate() {
      return new Event(this.eventType, this.getFieldName(), this.getValue());
    }

    public int getEventType() {
      return eventType;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getValue() {
      return value;
    }

  }

}
