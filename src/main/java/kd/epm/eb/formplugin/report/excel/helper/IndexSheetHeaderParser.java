/*
 * Decides whether a worksheet's XML starts with a given header row by streaming it through SAX and
 * reading only the first row. HeaderHandler collects the text of each value element in row 1,
 * resolving shared-string indexes through the supplied table. It throws HeaderDoneException as
 * soon as a later row opens, which stops the parse early. matchHeaders then requires the collected
 * values to start with the expected array in order; extra trailing values are allowed, and any
 * other parse failure counts as no match.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class IndexSheetHeaderParser {

    private static final Log log = LogFactory.getLog(IndexSheetHeaderParser.class);

    private IndexSheetHeaderParser() {
    }

    public static boolean matchHeaders(InputStream sheetXml, SharedStrings sst, String[] expected) {
        if (sheetXml == null || expected == null || expected.length == 0) {
            return false;
        }

        HeaderHandler handler = new HeaderHandler(sst);
        try {
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // Documents containing a DOCTYPE declaration fail to parse and therefore yield false.
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser.setContentHandler(handler);
            parser.parse(new InputSource(sheetXml));
        } catch (HeaderDoneException ignore) {
            // header row parsed, stop streaming parse early
        } catch (Exception e) {
            log.warn("IndexSheetHeaderParser parse error, treat as non-index sheet.", e);
            return false;
        }

        // Empty cells add no value, so the comparison goes by order of appearance, not by column
        // letter.
        List<String> actualHeaders = handler.getHeaderValues();
        if (actualHeaders.size() < expected.length) {
            return false;
        }

        for (int i = 0; i < expected.length; i++) {
            if (!expected[i].equals(actualHeaders.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static class HeaderHandler extends DefaultHandler {

        private final SharedStrings sst;

        private final List<String> headerValues = new ArrayList<>(8);

        private int currentRow = 0;

        private String cellType;

        private boolean capturing = false;

        private final StringBuilder buffer = new StringBuilder();

        HeaderHandler(SharedStrings sst) {
            this.sst = sst;
        }

        List<String> getHeaderValues() {
            return headerValues;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("row".equals(qName)) {
                String r = attributes.getValue("r");
                // A row whose r attribute is 1 sets row 1, and a missing attribute counts up from
                // the previous row. If the first row present is numbered 3, the parse stops at
                // once with no headers and the match fails.
                currentRow = r == null ? currentRow + 1 : Integer.parseInt(r);
                if (currentRow > 1) {
                    throw new HeaderDoneException();
                }

            } else if ("c".equals(qName)) {
                // Remembered for each cell so that its closing value can be resolved. Only the
                // value s is treated as marking a shared-string index.
                cellType = attributes.getValue("t");

            } else if ("v".equals(qName) || "t".equals(qName)) {
                // Both cell values and inline-string text are captured. The buffer is cleared here
                // because characters may arrive in several chunks.
                capturing = true;
                buffer.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (capturing) {
                buffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("v".equals(qName) || "t".equals(qName)) {
                if (currentRow == 1) {
                    headerValues.add(resolveValue(buffer.toString().trim()));
                }
                capturing = false;
            }
        }

        private String resolveValue(String raw) {
            if ("s".equals(cellType)) {
                try {
                    int idx = Integer.parseInt(raw);
                    // The value is an index into the shared-string table and is converted to plain
                    // text. A non-numeric value is returned as read.
                    return new XSSFRichTextString(sst.getItemAt(idx).toString()).toString();
                } catch (NumberFormatException ex) {
                    return raw;
                }
            }
            return raw;
        }
    }

    /**
     * Extends SAXException so it can leave the handler callbacks through parse. It is caught ahead
     * of the general handler, which would otherwise report no match.
     */
    private static class HeaderDoneException extends SAXException {

        HeaderDoneException() {
            super("index header parse done");
        }
    }
}
