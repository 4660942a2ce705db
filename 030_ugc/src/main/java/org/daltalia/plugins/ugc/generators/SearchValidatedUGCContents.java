/*
 * Narrows the site search to UGC contents and adds UGC details to each result. createExpression
 * joins the base search expression with a creation-date condition, plus optional wildcard
 * conditions on author and mail. saxAdditionalContentMetadata appends an ugc element with author,
 * mail and creation date for each content found.
 */
package org.daltalia.plugins.ugc.generators;

import javax.jcr.RepositoryException;

import org.daltalia.cms.contenttype.MetadataType;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.MetadataExpression;
import org.daltalia.runtime.util.parameter.ParameterHelper;
import org.daltalia.web.search.SearchGenerator;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Overrides base search generator to add support of metadata of ugc plugin
 */
public class SearchValidatedUGCContents extends SearchGenerator
{

    @Override
    protected Expression createExpression(Request request)
    {
        Expression expr = super.createExpression(request);

        // The ugc/creationDate metadata expression is the base UGC condition that every result
        // must satisfy.
        Expression ugcExpr = new MetadataExpression("ugc/creationDate");

        String author = request.getParameter("string-wd-ugc-author");
        if (StringUtils.isNotBlank(author))
        {
            Expression authorExpr = getWildcardExpression(MetadataType.STRING, "ugc/author", author);
            // Each filter is added with a new AND around the previous condition. For example,
            // author "jo" with no mail gives And(creationDate, authorWildcard).
            ugcExpr = new AndExpression(new Expression[] {ugcExpr, authorExpr});
        }

        String mail = request.getParameter("string-wd-ugc-mail");
        if (StringUtils.isNotBlank(mail))
        {
            Expression mailExpr = getWildcardExpression(MetadataType.STRING, "ugc/mail", mail);
            ugcExpr = new AndExpression(new Expression[] {ugcExpr, mailExpr});
        }

        // The result must match both the standard search criteria and the UGC conditions.
        return new AndExpression(new Expression[] {expr, ugcExpr});
    }

    @Override
    protected void saxAdditionalContentMetadata(Content content) throws SAXException, RepositoryException
    {
        super.saxAdditionalContentMetadata(content);

        // Reads the "ugc" composite that holds the author, mail and creationDate values written
        // out below.
        CompositeMetadata ugcMetadata = content.getMetadataHolder().getCompositeMetadata("ugc");

        XMLUtils.startElement(this.contentHandler, "ugc");
        // Missing author or mail values come out as empty elements, because "" is the default.
        XMLUtils.createElement(this.contentHandler, "author", ugcMetadata.getString("author", ""));
        XMLUtils.createElement(this.contentHandler, "mail", ugcMetadata.getString("mail", ""));
        // The creation date is formatted with ParameterHelper.valueToString.
        XMLUtils.createElement(this.contentHandler, "creationDate", ParameterHelper.valueToString(ugcMetadata.getDate("creationDate")));
        XMLUtils.endElement(this.contentHandler, "ugc");
    }
}
