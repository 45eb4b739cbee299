package com.fenvenex.utilities.parser.delimited.impl;

import com.fenvenex.utilities.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class DelimitedParser {

	public final static int STARTDATA_EVENT = 0;	
	public final static int ENDDATA_EVENT = 1;	
	public final static int FIELD_EVENT = 2;
	public final static int NEWLINE_EVENT = 3;	

	private PushbackInputStream inputStream = null;
	private int delimiter = -1;
	private boolean quoteContained = false;
	private boolean trimFields = false;
	private int curCol = 1;
	private DelimitedSpecification specification = null;
	
	Event curEvent = null;

	public DelimitedParser(InputStream inputStream, char delimiter, boolean quoteContained, boolean trimFields) {
		this.inputStream = new PushbackInputStream(inputStream);
		this.delimiter = delimiter;
		this.quoteContained = quoteContained;
		this.trimFields = trimFields;
		
		curEvent = new Event(STARTDATA_EVENT);
	}

	/**
	 * @param specification the specification to set
	 */
	public void setSpecification(DelimitedSpecification specification) {
		this.specification = specification;
	}

	public boolean hasNext() {
		try {
			// One byte is read ahead and pushed back, so a stream that blocks momentarily is
			// waited for and only the true end of input ends the parse.
			int cc = inputStream.read();
			if ( cc >= 0 ) {
				inputStream.unread(cc);
				return true;
			} else {
				if ( curEvent.eventType == ENDDATA_EVENT ) {
					return false;
				} else {
					// Reports true once more with an end event so the caller sees a single final
					// ENDDATA before hasNext returns false.
					curEvent = new Event(ENDDATA_EVENT);
					return true;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	
	private Event overrideNext = null;
	public Event next() {
		Event response = null;
		
		try {
			if (overrideNext != null) {
				// a queued event becomes the current event, so a queued NEWLINE at the end of
				// input is still followed by ENDDATA
				response = overrideNext.duplicate();
				overrideNext = null;
			} else if ( (curEvent.eventType == ENDDATA_EVENT) && (curCol == 1) ) {
				// hasNext found no input left after a line end
				return curEvent;
			} else {
			
				int cc = inputStream.read();
				
				String value = "";
				boolean quoteOn = false;
							
				// Only byte 10 ends a line; a carriage return is not printable and is dropped, so
				// CRLF input works.
				while (cc >= 0) {
					if ( quoteContained ) {				
						// A delimiter inside double quotes stays part of the field; the quote
						// characters themselves are never kept.
						if ( (cc == delimiter) && (!quoteOn) ) {
							//found the delimiter and it is not quoted
							response =  new Event(FIELD_EVENT, curCol++, value);
							// value is never null when checked below, so a line end always emits
							// its last field followed by a queued NEWLINE event.
							value = "";
							break;
							
						} else if ( cc == '\n' ) {
							//End Of Line
							//Reset the Quote to turn off to catch bad formats
							quoteOn = false;
							
							if (value == null) {
								//Start a new line
								response = new Event(NEWLINE_EVENT);
							} else {
								//send the field value					
								response = new Event(FIELD_EVENT, curCol++, value);
								//Prep a EOL
								overrideNext = new Event(NEWLINE_EVENT);
							}
							//Reset the Field Counter
							curCol = 1;
							break;
						} else if (cc == '"') {
							//Toggle the Quote
							quoteOn = !quoteOn;
						} else {
							//have a character add it to the field value
							if (isPrintable(cc)) {
								byte[] ns = new byte[1];
								ns[0] = (byte) cc;
								value =  value + new String(ns, StandardCharsets.US_ASCII);
							}
						}					
					} else {     //no contained quotes
						if (cc == delimiter) {
							//found the delimiter
							response = new Event(FIELD_EVENT, curCol++, value);
							value = "";
							break;
							
						} else if ( cc == '\n' ) {
							//End Of Line
							if (value == null) {
								//Start a new line
								response = new Event(NEWLINE_EVENT);
							} else {
								//send the field value					
								response = new Event(FIELD_EVENT, curCol++, value);
								//Prep a EOL
								overrideNext = new Event(NEWLINE_EVENT);
							}
							//Reset the Field Counter
							curCol = 1;
							break;
						} else {
							//have a character add it to the field value
							if (isPrintable(cc)) {
								byte[] ns = new byte[1];
								ns[0] = (byte) cc;
								value =  value + new String(ns, StandardCharsets.US_ASCII);
							}
						}					
					}
					cc = inputStream.read();
				}
				
				// Reached only at end of stream: the remaining text, even if empty, is sent as a
				// field and ENDDATA is queued.
				if ( response == null ) {
					//End of the file
					//so save the last value
					response = new Event(FIELD_EVENT, curCol++, value);
					//Prep an End of File
					overrideNext = new Event(ENDDATA_EVENT);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		curEvent = response;
		return response;
	}
	
	private boolean isPrintable(int c) {
		// The upper bound is exclusive, so the tilde character is also rejected.
		if (c >= 0x20 && c < 0x7e) {
			return true;
		} else {
			return false;
		}
	}

	public class Event {
		private int eventType = STARTDATA_EVENT;
		private int fieldNum = 1;
		private String value = null;

		public Event(int eventType) {
			this.eventType = eventType;
		}

		public Event(int eventType, int fieldNum, String value) {
			this.eventType = eventType;
			this.fieldNum = fieldNum;
			// Trimming applies only to values StringUtil.isValid accepts; other values pass
			// through unchanged.
			if (trimFields && StringUtil.isValid(value)) {
				this.value = value.trim();
			} else {
				this.value = value;
			}
		}
		
		public Event duplicate() {
			return new Event(this.eventType, this.getFieldNum(), this.getValue());
		}

		public int getEventType() {
			return this.eventType;
		}

		public int getFieldNum() {
			return this.fieldNum;
		}

		public String getValue() {
			return this.value;
		}
	}
	
}
