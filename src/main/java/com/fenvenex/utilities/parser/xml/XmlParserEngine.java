/*
 * Streams XML with a StAX event reader and turns nested elements into tables. An element that
 * holds other elements becomes a table, a leaf element becomes a column, and leaf text becomes row
 * values. parse(InputStream) builds the reader in the shared parser field. The private parse()
 * then starts one parseTable call per top-level element, and parseTable recurses for each nested
 * container, with every level reading from that same reader. parseType decides the output: 1 keeps
 * rows in memory, 3 keeps and asserts them, 4 only asserts them, and any other value only collects
 * columns.
 */
package com.fenvenex.utilities.parser.xml;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;
import java.sql.SQLException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlParserEngine extends absParserEngine {
    /**
     * Shared by every parseTable call, so a nested call consumes events its caller never sees. It
     * is replaced on each parse(InputStream).
     */
    private XMLEventReader parser = null;

    public XmlParserEngine(int parseType) {
        super(parseType);
    }

    @Override
    public void parse(InputStream input) {

        try {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // Keeps the reader from resolving external entities, so only the document's own
            // content becomes tables and values.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // An element's text arrives as one event, also when it holds entities such as &amp;.
            xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
            parser = xmlInputFactory.createXMLEventReader(input);
            // Must run after the reader is assigned, since parse() and parseTable read events from
            // the field.
            parse();
        } catch (XMLStreamException e) {
            // Stream and database errors leave this method unchecked, so callers get a
            // RuntimeException wrapping the XMLStreamException.
            throw new RuntimeException(e);
        }
    }

    private void parse() throws XMLStreamException {
        boolean pastOpen = false;

        //Get the first open
        while (parser.hasNext()) {
            XMLEvent event = parser.nextEvent();

            int eventType = event.getEventType();

            switch (eventType) {

                // Only start elements matter at this level; text, comments and end events between
                // top-level elements are skipped.
                case XMLEvent.START_ELEMENT:
                    StartElement se = event.asStartElement();

                    // Each top-level element names a new table, built with parent id 1.
                    XmlTable tta = new XmlTable(se.getName().getLocalPart(), true);

                    tta = parseTable(tta, 1, null);
                    // Keyed by table name, so a later top-level element with the same name
                    // replaces the earlier entry.
                    tables.put(tta.getTableName(), tta);
                    break;

            }
        }


        // Tables are closed only in modes 3 and 4; an SQLException is printed and passed on
        // inside an XMLStreamException.
        if (parseType == 3 ||
                parseType == 4) {

            try {
                closeTables();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                throw new XMLStreamException(e);
            }
        }
    }

    /**
     * Reads events until an end tag whose local name matches inTable's name, ignoring case, and
     * returns the table. Along the way it fills the table's columns and at most one row. curEvent,
     * when given, is handled before any new event is read, so a caller can hand over a start tag
     * it already consumed. parentId goes to assertRow. Example: called with curEvent <id> for
     * <order><id>5</id></order>, the <id> start sets curMeta, the text adds column id and value 5,
     * </id> closes the leaf, and </order> finishes the row and returns.
     */
    private XmlTable parseTable(XmlTable inTable, int parentId, XMLEvent curEvent) throws XMLStreamException {
        XmlTable workingTable = inTable;
        XmlRow workingRow = null;

        String firstTable = null;
        // curMeta holds the local name of the last start tag, and curMetaType its type attribute,
        // or null if it has none.
        String curMeta = "";
        String curMetaType = "";
        // The record id this table's row gets when it ends, which its child rows link to.
        int recordId = (int) workingTable.getLastRecordNum();
        // True between a start tag and the next tag, while the open element may still be a leaf. A
        // second start tag arriving while it is true shows the open element is a container.
        boolean insideElement = false;

        while (parser.hasNext()) {

            XMLEvent event = null;
            // A handed-over event is used once and cleared, so the next pass reads from the
            // stream.
            if (curEvent != null) {
                event = curEvent;
                curEvent = null;
            } else {
                event = parser.nextEvent();
            }

            int eventType = event.getEventType();

            switch (eventType) {

                case XMLEvent.START_ELEMENT:
                    StartElement se = event.asStartElement();

                    if (insideElement) {
                        if (StringUtil.isValid(curMeta)) {
                            XmlTable tta;
                            // Reuses the table made for an earlier sibling of the same name, so
                            // repeated elements add rows to one table.
                            if (tables.containsKey(curMeta)) {
                                tta = (XmlTable) tables.get(curMeta);
                            } else {
                                tta = new XmlTable(curMeta, true);
                            }

                            tables.put(curMeta, tta);
                            // Each child table gets a number column linking back to its parent,
                            // named PC_ plus the parent's safe table name.
                            tta.addColumn(makeColumn("PC_" + workingTable.getSafeTableName(0), "number"));
                            // The child is given recordId, the record id of the row this
                            // table is building.
                            tta = parseTable(tta, recordId, event);

                            // The child call has already consumed the container's end tag before
                            // it returned.
                            insideElement = false;
                        }

                    } else {
                        insideElement = true;
                    }
                    // Runs for every start tag, including the one just handed to a child call.
                    curMeta = se.getName().getLocalPart();
                    // Only an unprefixed attribute named type is read; makeColumn maps its value
                    // to a data type.
                    Attribute seType = se.getAttributeByName(new QName("type"));

                    if (seType != null) {
                        curMetaType = seType.getValue();
                    } else {
                        curMetaType = null;
                    }
                    break;
                case XMLEvent.END_ELEMENT:
                    EndElement endel = event.asEndElement();

                    // An end tag that follows a start tag closes a leaf. The column is added here
                    // as well, so an empty leaf such as <x/> still yields a column.
                    if (insideElement) {
                        XmlColumn cols = (XmlColumn) workingTable.getColumn(curMeta);
                        if (cols == null) {
                            workingTable.addColumn(makeColumn(curMeta, curMetaType));
                        }
                        insideElement = false;
                    } else {
                        // End tags with other names leave this table open and only clear the flag.
                        if (endel.getName().getLocalPart().equalsIgnoreCase(workingTable.getTableName())) {

                            if (parseType == 1 ||
                                    parseType == 3 ||
                                    parseType == 4) {

                                if (workingRow != null) {
                                    // Stamping happens only when the row holds at least one value,
                                    // so a table element without leaf text adds no row.
                                    workingRow.put("RI_LOAD_NUM", getLoadUUID());
                                    workingRow.put("RI_RECORD_ID", workingTable.bumpRecordId());

                                    // Mode 4 skips the in-memory row list and only asserts the
                                    // row.
                                    if (parseType != 4) {
                                        workingTable.addRow(workingRow);
                                    }

                                    if (parseType == 3 ||
                                            parseType == 4) {

                                        try {
                                            this.assertRow(workingTable, workingRow, parentId);
                                        } catch (SQLException e) {
                                            System.err.println(e.getMessage());
                                            e.printStackTrace();
                                            throw new XMLStreamException(e);
                                        }
                                    }
                                }
                            }
                            workingRow = null;
                            // Control returns to the caller at the event just after this table's
                            // end tag.
                            return workingTable;

                        }
                        insideElement = false;
                    }
                    break;
                // Only text inside a leaf element is stored; whitespace between tags is skipped.
                case XMLEvent.CHARACTERS:
                    Characters cc = event.asCharacters();
                    if (!insideElement || cc.isWhiteSpace())
                        break;

                    // Text can arrive before the leaf's end tag, so its column may be created
                    // here. When curMeta fails StringUtil.isValid, no column is made and the text
                    // is dropped.
                    XmlColumn colf = (XmlColumn) workingTable.getColumn(curMeta);
                    if (colf == null) {
                        if (StringUtil.isValid(curMeta)) {
                            colf = makeColumn(curMeta, curMetaType);
                            workingTable.addColumn(colf);
                        }
                    }

                    if (colf != null) {
                        if (parseType == 1 ||
                                parseType == 3 ||
                                parseType == 4) {

                            // The row is created by the first stored value, which is why the
                            // end-tag branch checks it for null.
                            if (workingRow == null) {
                                workingRow = new XmlRow();
                            }
                            workingRow.put(colf.getName(), cc.getData());
                        }
                    }
                    break;
            }
        }
        // Reached only when the stream ends before this table's end tag.
        return workingTable;
    }

    /**
     * Maps a type attribute, ignoring case, to column settings. number gives data type 1 with
     * length -1. char, date, any other value or no attribute give data type 0 with length 2000.
     * For example, type="Number" yields (1, -1) and type="date" yields (0, 2000).
     */
    private XmlColumn makeColumn(String name, String type) {
        XmlColumn col = null;

        if (type == null || "char".equalsIgnoreCase(type)) {
            col = new XmlColumn(name, true, 0, 2000);
        } else if ("number".equalsIgnoreCase(type)) {
            col = new XmlColumn(name, true, 1, -1);
        } else if ("date".equalsIgnoreCase(type)) {
            col = new XmlColumn(name, true, 0, 2000);
        } else {
            col = new XmlColumn(name, true, 0, 2000);
        }

        return col;
    }
}
