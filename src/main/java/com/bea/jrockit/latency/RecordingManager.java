/*
 * Parses a producer definition from a URL into an EventProducer with the standard DOM parser,
 * turning parse and number errors into IOException.
 */
package com.bea.jrockit.latency;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads producer definitions: a producer element with a name, holding an event element for each
 * event type, with its id, name and level.
 */
public class RecordingManager {

	private RecordingManager() {
	}

	public static EventProducer createProducer(URL definition) throws IOException {
		if (definition == null) {
			throw new IOException("no producer definition");
		}
		// The stream is closed whether parsing succeeds or throws.
		try (InputStream in = definition.openStream()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(in).getDocumentElement();
			EventProducer producer = new EventProducer(root.getAttribute("name"));
			// Matches event elements at any depth below the root, in document order; the root's
			// own element name is not checked.
			NodeList events = root.getElementsByTagName("event");
			for (int i = 0; i < events.getLength(); i++) {
				Element e = (Element) events.item(i);
				// A value out of range fails: a level of 40000 exceeds a short's 32767, so the
				// whole definition is rejected rather than partly read.
				producer.addEvent(Integer.parseInt(e.getAttribute("id")),
					e.getAttribute("name"), Short.parseShort(e.getAttribute("level")));
			}
			return producer;
		} catch (ParserConfigurationException | SAXException | NumberFormatException e) {
			throw new IOException("bad producer definition " + definition, e);
		}
	}
}
