/*
 * Contract for any object that consumes an XML input stream in one parse call.
 */
package by.alretia.android.common.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public interface XmlHandler {

	void parse(InputStream inputStream) throws XmlPullParserException, IOException;

}
