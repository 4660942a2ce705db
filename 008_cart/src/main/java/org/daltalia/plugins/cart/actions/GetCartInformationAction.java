package org.daltalia.plugins.cart.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserManager;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Component to serialize cart information.
 */
public class GetCartInformationAction extends ServiceableAction
{
    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The manager of users */
    protected UserManager _usersManager;
    /** The current user provider. */
    protected CurrentUserProvider _userProvider;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _usersManager = (UserManager) smanager.lookup(UserManager.ROLE);
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> results = new HashMap<>();

        Request request = ObjectModelHelper.getRequest(objectModel);
        // Cart ids arrive as a repeated "ids" parameter.
        List<String> cartIds = Arrays.asList(request.getParameterValues("ids"));
        List<Map<String, Object>> carts = new LinkedList<>();
        List<Map<String, Object>> notAllowedCarts = new LinkedList<>();
        // A set, so a repeated unknown id is listed once. The carts list keeps request order,
        // including duplicates.
        Set<String> unknownCarts = new HashSet<>();
        
        for (String id  : cartIds)
        {
            Cart cart = getCart(id);
            
            // A cart the user can neither read nor write goes to notAllowedCarts; an id that does
            // not resolve goes to unknownCarts.
            if (cart != null)
            {
                if (_hasRight(cart)) 
                {
                    carts.add(getCartProperties(cart));
                }
                else
                {
                    notAllowedCarts.add(getCartProperties(cart));
                }
            }
            else
            {
                unknownCarts.add(id);
            }
        }

        results.put("carts", carts);
        results.put("unknownCarts", unknownCarts);
        results.put("notAllowedCarts", notAllowedCarts);

        // The result reaches the client through JSonReader as a request attribute. The map
        // returned to the sitemap is empty.
        request.setAttribute(JSonReader.OBJECT_TO_READ, results);
        return EMPTY_MAP;
    }
    
    /**
     * Get the cart given its id
     * @param cartId the Cart id
     * @return The cart given its id, null if the id is not available
     */
    protected Cart getCart(String cartId)
    {
        // Any DaltaliaRepositoryException is logged at warn level and turned into null, which the
        // caller reports as unknown. An object of another type is not caught here: the cast throws
        // ClassCastException.
        try
        {
            return (Cart) _resolver.resolveById(cartId);
        }
        catch (DaltaliaRepositoryException e)
        {
            if (getLogger().isWarnEnabled())
            {
                getLogger().warn("Failed to retrieves the cart with id : " + cartId, e);
            }
        }
        
        return null;
    }
    
    /**
     * Retrieves the cart properties to serialize
     * @param cart the cart
     * @return The cart properties
     */
    protected Map<String, Object> getCartProperties(Cart cart)
    {
        Map<String, Object> infos = new HashMap<>();

        String login = cart.getAuthor();
        // The author login is stored on the cart, and the full name is looked up through the users
        // manager.
        User user = _usersManager.getUser(login);
        
        infos.put("id", cart.getId());
        infos.put("title", cart.getTitle());
        infos.put("description", cart.getDescription());
        infos.put("authorLogin", login);
        infos.put("authorFullName", user.getFullName());
        // Visibility is sent as the enum constant name, e.g. "PRIVATE".
        infos.put("visibility", cart.getVisibility().toString());
        
        String currentUser = _userProvider.getUser().getLogin();
        // Per-cart rights for the current user are included so the client can decide which actions
        // to offer.
        infos.put("canRead",  cart.canRead(currentUser));
        infos.put("canWrite", cart.canWrite(currentUser));

        return infos;
    }
    
    /**
     * Check if the current user has right on the cart.
     * @param cart the cart
     * @return true if the user has right, false otherwise.
     */
    protected boolean _hasRight(Cart cart)
    {
        String user = _userProvider.getUser().getLogin();
        // Either read or write right is enough to count as access.
        return cart.canRead(user) || cart.canWrite(user); 
    }
}
