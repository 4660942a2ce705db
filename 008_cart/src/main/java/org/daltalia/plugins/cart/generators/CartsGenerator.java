/*
 * Generator that writes a "carts" XML document listing the carts the current user holds read or
 * write access to. The sitemap parameter "profile" picks which. generate() validates the profile,
 * builds an XPath query from the user's login and group set via CartHelper, and runs it through
 * the resolver. It then emits one "cart" element per result through _saxCart(). Each element
 * carries title, description, author login and full name, visibility, and the current user's read
 * and write flags. All four services come from service() and must be set before generation.
 */
package org.daltalia.plugins.cart.generators;

import java.io.IOException;
import java.util.Set;

import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.cart.CartHelper;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.group.GroupsManager;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserManager;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generates the XML file corresponding to the user's carts
 */
public class CartsGenerator extends ServiceableGenerator
{
    private CurrentUserProvider _userProvider;
    private DaltaliaObjectResolver _resolver;
    private UserManager _usersManager;
    private GroupsManager _groupsManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _usersManager = (UserManager) smanager.lookup(UserManager.ROLE);
        _groupsManager = (GroupsManager) smanager.lookup(GroupsManager.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        // A missing or empty "profile" parameter falls back to "read_access".
        String profileId = (String) StringUtils.defaultIfEmpty(parameters.getParameter("profile", null), "read_access");
        
        // Validation happens before startDocument, so an invalid profile throws before any SAX
        // event is sent.
        if (!"read_access".equals(profileId) && !"write_access".equals(profileId))
        {
            throw new IllegalArgumentException("Unexpected profile identifier : " + profileId);
        }
        Cart.CartProfile profile = Cart.CartProfile.valueOf(profileId.toUpperCase());
        
        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "carts");
        
        // Both the login and the user's groups feed the query, so the query builders receive the
        // group memberships as well as the login.
        String login = _userProvider.getUser().getLogin();
        Set<String> userGroups = _groupsManager.getUserGroups(login);
        
        // READ_ACCESS selects the read query; the only other accepted value, WRITE_ACCESS, selects
        // the write query.
        String xPathQuery = Cart.CartProfile.READ_ACCESS.equals(profile) 
                ? CartHelper.getXPathQueryForReadAccess(login, userGroups) 
                : CartHelper.getXPathQueryForWriteAccess(login, userGroups);
            
        DaltaliaObjectIterable<Cart> carts = _resolver.query(xPathQuery);
        
        // Carts are emitted in the order the query returns them. An empty result still gives an
        // empty "carts" element.
        for (Cart cart : carts)
        {
            _saxCart(cart);
        }
        
        XMLUtils.endElement(contentHandler, "carts");
        contentHandler.endDocument();
    }
    
    /**
     * SAX the cart
     * @param cart the cart
     * @throws SAXException when something went wrong during sax processing
     */
    protected void _saxCart(Cart cart) throws SAXException 
    {
        AttributesImpl attr = new AttributesImpl();
        // The cart id goes into an attribute, and the other properties become child elements.
        attr.addAttribute("", "id", "id", "CDATA", cart.getId());
        
        XMLUtils.startElement(contentHandler, "cart", attr);
        
        XMLUtils.createElement(contentHandler, "title", cart.getTitle());
        
        XMLUtils.createElement(contentHandler, "description", cart.getDescription());
        
        String login = cart.getAuthor();
        // The author login is resolved to a User only to output the full name.
        User user = _usersManager.getUser(login);
        XMLUtils.createElement(contentHandler, "authorLogin", login);
        XMLUtils.createElement(contentHandler, "authorFullName", user.getFullName());
        
        XMLUtils.createElement(contentHandler, "visibility", cart.getVisibility().toString());
        
        // The read and write flags describe the viewing user, not the author. They are computed
        // per cart from the current login, so a cart may appear with either flag false, depending
        // on the chosen profile.
        String currentUser = _userProvider.getUser().getLogin();
        XMLUtils.createElement(contentHandler, "canRead", Boolean.toString(cart.canRead(currentUser)));
        XMLUtils.createElement(contentHandler, "canWrite", Boolean.toString(cart.canWrite(currentUser)));
        
        XMLUtils.endElement(contentHandler, "cart");
    }
}
