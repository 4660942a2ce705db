/*
 * Deletes each cart whose id appears in the request, but only when the current user's login equals
 * the cart's author. Every id is recorded in one of three lists: deleted ids, titles of carts
 * owned by someone else, or ids that do not resolve. The outcome map goes to the request attribute
 * JSonReader.OBJECT_TO_READ for a JSON reader, and the action itself returns an empty map.
 */
package org.daltalia.plugins.cart.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.core.cocoon.JSonReader;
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
 * Action to delete carts
 */
public class DeleteCartAction extends ServiceableAction
{
    private DaltaliaObjectResolver _resolver;
    private CurrentUserProvider _userProvider;
    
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
        Map<String, Object> results = new HashMap<>();
		List<String> deletedCarts = new ArrayList<>();
		List<String> unknownCarts = new ArrayList<>();
		List<String> notallowedCarts = new ArrayList<>();
		
		Request request = ObjectModelHelper.getRequest(objectModel);
		// getParameterValues returns null when no id parameter is sent, and the loop then throws
		// NullPointerException.
		String[] ids = request.getParameterValues("id");
		
		for (String id : ids)
		{
			try
	        {
				Cart cart = (Cart) _resolver.resolveById(id);
				// Only the author may delete; StringUtils.equals treats two nulls as equal and a
				// null against a non-null value as different.
				if (StringUtils.equals(cart.getAuthor(), _userProvider.getUser().getLogin()))
		        {
		            // Each removal is saved per cart, so carts handled before a later failure stay
		            // deleted.
		            cart.remove();
		            cart.saveChanges();
		            deletedCarts.add(id);
		        }
				else
				{
				    // Refused carts are reported by title, while the other two lists hold ids.
				    notallowedCarts.add(cart.getTitle());
				}
	        }
	        catch (UnknownDaltaliaObjectException e)
	        {
	            // Only an unknown id is caught, and the loop moves on to the next id; any other
	            // exception stops the whole action.
	            unknownCarts.add(id);
	            getLogger().error("Unable to delete cart. The cart of id '" + id + " doest not exist", e);
	        }
		}
		
		results.put("deletedCarts", deletedCarts);
		results.put("notallowedCarts", notallowedCarts);
		results.put("unknownCarts", unknownCarts);
		// The outcome travels through this request attribute, which is why the returned map is
		// empty.
		request.setAttribute(JSonReader.OBJECT_TO_READ, results);
		
		return EMPTY_MAP;
    }
}
