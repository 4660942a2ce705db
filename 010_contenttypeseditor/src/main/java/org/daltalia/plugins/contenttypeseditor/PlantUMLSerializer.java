/*
 * Gathers the character data of the incoming SAX stream as PlantUML source and renders it into the
 * output stream once the document ends. Element markup is ignored; only text counts.
 * setOutputStream must be called before endDocument, and startDocument resets the buffer for each
 * document.
 */
package org.daltalia.plugins.contenttypeseditor;

import java.io.IOException;
import java.io.OutputStream;

import net.sourceforge.plantuml.SourceStringReader;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.cocoon.serialization.Serializer;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Serialize the content types documentation in a plantUML diagram.
 */
public class PlantUMLSerializer extends DefaultHandler2 implements Serializer, Initializable
{
    private static final String PLANTUML_LIMIT_SIZE = "PLANTUML_LIMIT_SIZE";
    
    private StringBuilder _buffer;
    private OutputStream _out;
    
    public void initialize() throws Exception
    {
        // Sets PlantUML's image size limit to Integer.MAX_VALUE for the whole JVM, since it is a
        // system property.
        System.setProperty (PLANTUML_LIMIT_SIZE, String.valueOf(Integer.MAX_VALUE));
    }
    
    @Override
    public void startDocument() throws SAXException
    {
        _buffer = new StringBuilder();
    }
    
    @Override
    public void endDocument() throws SAXException
    {
        // Rendering happens only here, once the whole source has been buffered. An IOException is
        // rethrown unchecked because the SAX signature does not allow it.
        SourceStringReader reader = new SourceStringReader(_buffer.toString());
        try 
        {
            reader.outputImage(_out);
        } 
        catch (IOException e) 
        {
            throw new RuntimeException("Unable to export content types diagram", e);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text may arrive in several chunks, so each one is appended rather than stored alone.
        String txt = new String(ch, start, length);
        _buffer.append(txt);
    }
    
    public void setOutputStream(OutputStream out) throws IOException
    {
        this._out = out;
    }
    
    public String getMimeType()
    {
        return "image/png";
    }
    
    public boolean shouldSetContentLength()
    {
        return false;
    }
}
