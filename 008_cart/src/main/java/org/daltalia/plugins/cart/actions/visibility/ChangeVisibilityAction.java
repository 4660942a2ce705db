/*
 * Cocoon action that changes a cart's visibility to the value of the request parameter
 * "visibility". It acts only when the current user's login equals the cart's author. It returns an
 * empty map on success, a map with "message" set to "not-allowed" otherwise, and throws when
 * "cartId" is missing or empty. The resolver and user provider looked up in service() must be set
 * before act() runs.
 */
package org.daltalia.plugins.cart.actions.visibility;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.core.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang3.StringUtils;

/**
 * Change the visibility of a cart.
 */
public class ChangeVisibilityAction extends ServiceableAction
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The user provider */
    protected CurrentUserProvider _userProvider;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }
    
    /**
     * {@inheritDoc}
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> results = new HashMap<>();
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String cartId = request.getParameter("cartId");
        String visibilityStr = request.getParameter("visibility");
        
        Cart cart = null;
        
        if (StringUtils.isNotEmpty(cartId))
        {
            cart = (Cart) _resolver.resolveById(cartId);
            // The value is upper-cased and matched by enum constant name. A value with no matching
            // constant makes valueOf throw, and that happens before the author check.
            Cart.Visibility visibility = Cart.Visibility.valueOf(visibilityStr.toUpperCase());
            
            String author = cart.getAuthor();
            // A null author, or any login other than the author's, leads to the "not-allowed"
            // result without touching the cart.
            if (author != null && StringUtils.equals(author, _userProvider.getUser().getLogin()))
            {
                // The new visibility is saved right after it is set, and only on this authorised
                // path.
                cart.setVisibility(visibility);
                cart.saveChanges();
            }
            else
            {
                results.put("message", "not-allowed");
            }
            
            return results;
        }
        else
        {
            throw new IllegalArgumentException("Mandatory cart id parameter is missing.");
        }
    }
}
