/*
 * Creates a new private cart under the shared carts node from the title and description request
 * parameters, and returns its id. The node name is derived from the title and made unique among
 * existing children with a numeric suffix. The same number is appended to the displayed title so
 * that duplicates can be told apart. The current user's login becomes the author, and saving the
 * carts node persists the new child.
 */
package org.daltalia.plugins.cart.actions;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.FilterNameHelper;
import org.daltalia.plugins.cart.Cart;
import org.daltalia.plugins.cart.CartHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.core.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Action to create a cart
 */
public class CreateCartAction extends ServiceableAction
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
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String title = request.getParameter("title");
        String desc = request.getParameter("description");
        
        ModifiableTraversableDaltaliaObject cartsNode = CartHelper.getCartsNode(_resolver);
        
        // The title is filtered into a node name; the loop below then probes for a free one.
        String name = FilterNameHelper.filterName(title);
        int index = 1;
        String originalName = name;
        // index starts at 1 but is pre-incremented, so the first collision tries suffix _2; with
        // "report" and "report_2" taken, the loop tries report_2 and then report_3, ending with
        // index 3.
        while (cartsNode.hasChild(name))
        {
            name = originalName + "_" + ++index;
        }
        // The title gets the number only when a suffix was used: index 3 turns "Report" into
        // "Report (3)", and with no collision the title stays unchanged.
        String realTitle = title + (index > 1 ? " (" + index + ")" : "");
        
        Cart cart = (Cart) cartsNode.createChild(name, "daltalia:cart");
        cart.setTitle(realTitle);
        cart.setDescription(desc);
        cart.setAuthor(_userProvider.getUser().getLogin());
        // Every new cart starts private, with its creator as author.
        cart.setVisibility(Cart.Visibility.PRIVATE);
        
        // Saving the parent node rather than the cart commits the created child together with its
        // properties.
        cartsNode.saveChanges();
        
        Map<String, String> result = new HashMap<>();
        result.put("id", cart.getId());
        return result;
    }
}
