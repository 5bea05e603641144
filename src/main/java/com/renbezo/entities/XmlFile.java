/*
 * Writes arrays of objects to an XML file, one empty element per object named after the class's
 * simple name, with one attribute per @Save getter. It reads them back with SAX by creating an
 * instance for each matching element and calling the setter named after each attribute. Saving and
 * loading are tied only by naming: getFoo is stored as attribute Foo and restored through setFoo,
 * so a value survives a round trip only when a public setter with the same suffix and parameter
 * type exists. The element type comes from the array's runtime component type, which is why
 * callers pass a typed array such as new Ticket[0].
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Saves and loads the annotated getter properties of objects as XML
 * attributes, which can still be edited in a text editor.
 * 
 * Types supported: strings, int, long, boolean, collections of strings
 */
public class XmlFile<T> extends DefaultHandler {

	protected static final Charset UTF8 = Charset.forName("utf-8");

	public static <T> T[] loadFrom(File file, T[] objects) {
		// The empty array passed in only supplies the element class, read here from its runtime
		// type.
		XmlFile<T> handler = new XmlFile<T>(objects.getClass().getComponentType());		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Any DOCTYPE makes the parse fail; the failure is logged below and the caller gets an
			// empty result.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();
			// Without the file, the result is empty rather than an error.
			saxParser.parse(file, handler);	
		} catch (FileNotFoundException e) {
			// a missing file means nothing to load
		} catch (Exception e) {			
			Application.logger().log(Level.WARNING, "error loading from file " + file, e);
		}
		// Returns the objects built before any failure; with a zero-length argument a new array of
		// the same type is allocated.
		return handler.result.toArray(objects);
	}
	
	public static <T> void saveTo(File file, T[] objects) {
		Class<?> objectClass = objects.getClass().getComponentType();
		try {
			// Opening the stream replaces the existing file contents before anything is written.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
			writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
			writer.write("<XmlFile>\n");
			for (Object o : objects) {
				write(writer, objectClass, o);
			}
			writer.write("</XmlFile>");
			writer.close();
		} catch (Exception e) {
			Application.logger().log(Level.WARNING, "error saving to file " + file, e);
			// Unlike loading, a save failure is thrown on after logging, so callers see it.
			throw new RuntimeException(e);
		}
	}
	
	private List<T> result = new ArrayList<T>();
	private Class<?> objectClass;
	
	private XmlFile(Class<?> objectClass) {
		this.objectClass = objectClass;
	}
	
	@Override
	public void startElement(String namespaceURI, String sName, // simple name
			String qName, // qualified name
			Attributes attrs) throws SAXException {		
		// Elements with other names, including the XmlFile root, are skipped.
		if (qName.equals(objectClass.getSimpleName())) {
			try {
				@SuppressWarnings("unchecked")
				T object = (T) objectClass.newInstance();
				for (int i = 0; i < attrs.getLength(); i++) {
					setAttribute(objectClass, object, attrs.getQName(i), attrs.getValue(i));
				}
				result.add(object);
			} catch (Exception e) {
				// Throwing here stops the parse; loadFrom logs it and returns the objects already
				// collected.
				throw new SAXException("error handling start element " + qName);
			}
		}
	}
	
	/** Marks a getter whose value is saved. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Save {}
	
	private static void write(OutputStreamWriter writer, Class<?> objectClass, Object o) throws Exception {
		writer.write("<" + objectClass.getSimpleName());
		// getMethods lists public methods, including inherited ones, in no fixed order, so
		// attribute order in the file can vary between runs.
		Method[] methods = objectClass.getMethods();
		for (Method m : methods) {				
			if (m.getParameterTypes().length == 0) {  
				if (m.getName().startsWith("get")) {
					if (m.getAnnotation(Save.class) != null) {
						Class<?> returnType = m.getReturnType();
						Object value = m.invoke(o);
						// Null values are left out, so on load their setter is never called and
						// the new object keeps its default.
						if (value != null) {
							if (returnType == String.class) {
								writeAttribute(writer, m.getName().substring(3), (String) value);
							} else if (returnType == int.class) {
								writeAttribute(writer, m.getName().substring(3), String.valueOf(value));
							} else if (returnType == long.class) {
								writeAttribute(writer, m.getName().substring(3), String.valueOf(value));
							} else if (returnType == boolean.class) {
								writeAttribute(writer, m.getName().substring(3), String.valueOf(value));
							} else if (returnType == Collection.class) {
								StringBuilder str = new StringBuilder();
								for (Object v : (Collection<?>) value) {
									str.append(v.toString());
									str.append('\n');
								}							
								// Each item ends with a line break, e.g. [a, b] gives "a\nb\n", so an
								// item may hold a comma; older files joined items with commas.
								writeAttribute(writer, m.getName().substring(3), str.toString());
							}
						}
					}
				}
			} 
		}
		writer.write("/>\n");
	}
		
	private static void writeAttribute(OutputStreamWriter writer, String name, String value) throws IOException{
		// Line breaks become character references, because an XML parser turns a raw newline
		// inside an attribute into a space, which would merge collection items.
		writer.write(String.format(" %s=\"%s\" ", name, Utils.forXML(value).replace("\n", "&#10;")));
	}
	
	private static void setAttribute(Class<?> oclass, Object o, String attr, String value) throws Exception {
		Method[] methods = oclass.getMethods();
		for (Method m : methods) {
			if (m.getParameterTypes().length == 1) {
				// The match is case-sensitive: attribute "Name" calls setName.
				if (m.getName().equals("set" + attr)) {
					Class<?> paramClass = m.getParameterTypes()[0];
					if (paramClass == String.class) {
						m.invoke(o, value);
					} else if (paramClass == int.class) {
						// A malformed number throws here, and startElement turns that into a
						// SAXException that ends the load.
						m.invoke(o, Integer.parseInt(value));
					} else if (paramClass == long.class) {
						m.invoke(o, Long.parseLong(value));
					} else if (paramClass == boolean.class) {
						// Any text other than "true" in any case gives false.
						m.invoke(o, Boolean.parseBoolean(value));
					} else if (paramClass == Collection.class) {
						// An empty value is an empty list; a value with line breaks holds one item
						// per line, and one without is split at commas as older files were written.
						String[] s = value.isEmpty() ? new String[0] : value.split(value.indexOf('\n') >= 0 ? "\n" : ",");
						// With line breaks, "a\nb\n" splits to ["a", "b"] because split drops
						// trailing empty strings; the list is fixed-size and backed by the array.
						m.invoke(o, Arrays.asList(s));
					}					
				}			
			}
		}
	}
}
