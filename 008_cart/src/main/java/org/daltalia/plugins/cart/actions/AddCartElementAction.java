/*
 * Adds elements to a cart and returns the cart id to the sitemap. The service method looks up the
 * object resolver and the current-user provider, and it must run before act. act reads the cart
 * id, the element type and the payload from the parent-context map, then checks that the current
 * login may write the cart. It then adds each id, or a single query, according to the type, and
 * persists everything with one saveChanges call. A refused write returns only a msg entry and
 * saves nothing.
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
 * This action allows to add elements to a cart. An element can be: a content, a media or a query.
 */
public class AddCartElementAction extends ServiceableAction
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

        // Parameters come from the parent-context entry of the object model, not from the request;
        // if that entry is absent, the get calls below throw NullPointerException.
        Map<String, Object> jsParameters = (Map) objectModel.get("parent-context");
        String cartId = (String) jsParameters.get("cartId");
        String user = _userProvider.getUser().getLogin();
        Cart cart = (Cart) _resolver.resolveById(cartId);
        // The permission check runs before any element is touched, so a refused user leaves the
        // cart unchanged and gets a result without an id.
        if (!cart.canWrite(user))
        {
            getLogger().error("User '" + user + "' try to add elements to a cart without convenient privileges");
            
            result.put("msg", "not-allowed");
            return result;
        }
        
        // The type string is upper-cased before valueOf, so "content" maps to CONTENT; a name
        // matching no constant makes valueOf throw IllegalArgumentException, and a missing type
        // throws NullPointerException.
        Cart.CartElementType type = Cart.CartElementType.valueOf(((String) jsParameters.get("type")).toUpperCase());
        switch (type)
        {
            case CONTENT:
                // Each id is added one at a time; an empty list adds nothing, but the cart is
                // still saved below.
                List<String> contentIds = (List<String>) jsParameters.get("ids");
                for (String contentId : contentIds)
                {
                    cart.addContent(contentId);
                }
                break;
                
            case RESOURCE:
                List<String> resourceIds = (List<String>) jsParameters.get("ids");
                for (String resourceId : resourceIds)
                {
                    cart.addResource(resourceId);
                }
                break;
                
            case CARTQUERY:
                String title = (String) jsParameters.get("title");
                String description = (String) jsParameters.get("description");
                // A query element is built from the current login, the title and the description
                // rather than from the ids list.
                cart.addQuery(user, title, description);
                break;
                
            default :
                throw new IllegalArgumentException("Unknown cart element type");
        }
        
        // One save after the switch commits all additions together.
        cart.saveChanges();
        
        result.put("id", cart.getId());
        return result;
    }
}
