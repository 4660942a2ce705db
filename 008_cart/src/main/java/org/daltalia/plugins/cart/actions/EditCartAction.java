/*
 * Updates a cart's title and description from request parameters when the current login is the
 * cart's author. The cart id is returned whether or not the edit was allowed. Unlike the element
 * actions, which ask the cart's canWrite, this edit is limited to the author. A refused edit adds
 * message "not-allowed" and saves nothing.
 */
package org.daltalia.plugins.cart.actions;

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
 * Action to edit a cart
 */
public class EditCartAction extends ServiceableAction
{
    private CurrentUserProvider _userProvider;
    private DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, String> results = new HashMap<>();

        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String id = request.getParameter("id");
        String title = request.getParameter("title");
        String desc = request.getParameter("description");
       
        Cart cart = (Cart) _resolver.resolveById(id);
        
        String author = cart.getAuthor();
        // The null check makes a cart with no author uneditable by anyone; without it,
        // StringUtils.equals would match a null login.
        if (author != null && StringUtils.equals(author, _userProvider.getUser().getLogin()))
        {
            // Values are passed as received, so a parameter absent from the request arrives as
            // null.
            cart.setTitle(title);
            cart.setDescription(desc);
            cart.saveChanges();    
        }
        else
        {
            // The key here is "message", whereas the element actions use "msg".
            results.put("message","not-allowed");
        }
        
        // The id is added in both branches, so callers always get it back.
        results.put("id", cart.getId());
        
        return results;
    }
}
