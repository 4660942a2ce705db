/*
 * Removes listed elements from a cart and returns the cart id. The cart id and a list of maps with
 * "type" and "id" keys come from the parent-context map. After a write check on the current login,
 * each element is removed by id and type, and one saveChanges call commits all removals. A refused
 * write returns only msg "not-allowed".
 */
package org.daltalia.plugins.cart.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.core.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * This action allows to delete elements from a cart. An element can be: a content, a media or a query.
 */
public class DeleteCartElementAction extends ServiceableAction
{
    private DaltaliaObjectResolver _resolver;
    private CurrentUserProvider _userProvider;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> result = new HashMap<>();

        Map<String, Object> jsParameters = (Map) objectModel.get("parent-context");
        String cartId = (String) jsParameters.get("cartId");
        // Each entry is a map holding the element's "type" name and its "id".
        List<Map<String, String>> cartElements = (List<Map<String, String>>) jsParameters.get("cartElements");
        
        Cart cart = (Cart) _resolver.resolveById(cartId);
        String user = _userProvider.getUser().getLogin();
        // The check runs before any removal, so a refused user changes nothing.
        if (!cart.canWrite(user))
        {
            getLogger().error("User '" + user + "' try to add elements to a cart without convenient privileges");
            
            result.put("msg", "not-allowed");
            return result;
        }
        
        for (Map<String, String> cartElement : cartElements)
        {
            // Types are upper-cased before valueOf, so "resource" becomes RESOURCE; an unknown
            // name throws IllegalArgumentException partway through the loop, before saveChanges
            // runs.
            Cart.CartElementType type = Cart.CartElementType.valueOf(cartElement.get("type").toUpperCase());
            cart.removeElement(cartElement.get("id"), type);
        }
        
        // One save after the loop commits every removal at once.
        cart.saveChanges();
        
        // The id echoed back is the one received in the parameters.
        result.put("id", cartId);
        return result;
    }
}
