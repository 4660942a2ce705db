/*
 * Turns an uploaded text or CSV file of logins into an XML users document. The user manager set up
 * in service is then used by generate, which reads the request's importFile part and validates it.
 * It then emits one user element for each login that resolves to a known user, or a single error
 * element when the upload is unusable.
 */
package org.daltalia.plugins.survey.generators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.daltalia.core.user.User;
import org.daltalia.core.user.UserManager;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.servlet.multipart.Part;
import org.apache.cocoon.servlet.multipart.PartOnDisk;
import org.apache.cocoon.servlet.multipart.RejectedPart;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Convert a text file of login into an XML file listing all users
 * 
 */
public class LoginFileGenerator extends ServiceableGenerator
{

    /** The users manager */
    protected UserManager _usersManager;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // Lets the base generator keep the service manager before the user manager is looked up.
        super.service(smanager);

        // Logins are resolved only against the UserManager registered under the ".FO" role
        // suffix.
        _usersManager = (UserManager) smanager.lookup(UserManager.ROLE + ".FO");
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // The document is started and ended on every path, so each branch produces exactly one
        // root element, either error or users.
        contentHandler.startDocument();

        Part part = (Part) request.get("importFile");
        String filename = part.getFileName();

        // Rejection is tested before the extension, so an upload refused by the multipart handler
        // reports file-rejected even when its name ends in .txt.
        if (part instanceof RejectedPart)
        {
            XMLUtils.createElement(contentHandler, "error", "file-rejected");
        }
        else if (!(filename.endsWith(".txt") || filename.endsWith(".csv")) )
        {
            // The extension test is case-sensitive, so logins.TXT is reported as not-text-file.
            XMLUtils.createElement(contentHandler, "error", "not-text-file");    		
        }
        else
        {
            // Accepted uploads are expected to be stored on disk, because the content is read
            // through the part's File.
            PartOnDisk uploadedFilePart = (PartOnDisk) part;
            File uploadedFile = uploadedFilePart.getFile();

            List<String> lines;
            InputStream is = new FileInputStream(uploadedFile);
            try
            {
                // Lines are decoded with the platform default charset, and the whole file is held
                // in memory before any output.
                lines = IOUtils.readLines(is);
            }
            finally
            {
                // The stream is closed even when reading fails, in which case the read error still
                // propagates.
                IOUtils.closeQuietly(is);
            }

            XMLUtils.startElement(contentHandler, "users");

            for (String line : lines)
            {
                // Blank lines are skipped and other lines are trimmed, so "  jdoe " is looked up
                // as jdoe.
                if (StringUtils.isNotBlank(line))
                {

                    String login = line.trim();
                    User user = _usersManager.getUser(login);
                    // Unknown logins are dropped without an error, so three logins with one
                    // unknown yield two user elements.
                    if (user != null)
                    {
                        AttributesImpl attrs = new AttributesImpl();
                        attrs.addCDATAAttribute("login", login);
                        attrs.addCDATAAttribute("name", user.getFullName());
                        XMLUtils.createElement(contentHandler, "user", attrs);
                    }
                }
            }

            XMLUtils.endElement(contentHandler, "users");
        }

        contentHandler.endDocument();
    }

}
