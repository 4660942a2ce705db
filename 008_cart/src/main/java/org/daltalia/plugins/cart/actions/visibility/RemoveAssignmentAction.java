/*
 * Cocoon action that removes user ids and group ids from a cart's read or write grant set. The
 * cart comes from "cartId", the profile from "profileId", and the ids from the multi-valued
 * "userIds" and "groupIds". Only the cart's author may remove entries. Anyone else gets a map
 * whose "message" is "not-allowed", and success gives an empty map. The resolver and user provider
 * from service() are used in act().
 */
package org.daltalia.plugins.cart.actions.visibility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Removes access rights of carts
 */
public class RemoveAssignmentAction extends ServiceableAction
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
        String profileId = request.getParameter("profileId");
        // nullToEmpty turns an absent parameter into an empty list, so a request may carry only
        // user ids, only group ids, or neither.
        List<String> userIds = Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues("userIds")));
        List<String> groupIds = Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues("groupIds")));
        
        Cart cart = null;
        
        if (StringUtils.isNotEmpty(cartId))
        {
            cart = (Cart) _resolver.resolveById(cartId);
            
            // The profile is validated after the cart is resolved but before the author check, so
            // a bad profile throws even for a non-author.
            if (!"read_access".equals(profileId) && !"write_access".equals(profileId))
            {
                throw new IllegalArgumentException("Unexpected profile identifier : " + profileId);
            }
            
            String author = cart.getAuthor();
            if (author != null && StringUtils.equals(author, _userProvider.getUser().getLogin()))
            {
                // For example, "write_access" becomes WRITE_ACCESS.
                Cart.CartProfile profile = Cart.CartProfile.valueOf(profileId.toUpperCase());
                
                // The user set is read, changed and written back only when user ids were sent. For
                // example, granted {a, b, c} minus [b, x] leaves {a, c}; ids that were not granted
                // are ignored.
                if (!userIds.isEmpty())
                {
                    Set<String> grantedUsers = cart.getGrantedUsers(profile);
                    grantedUsers.removeAll(userIds);
                    cart.setGrantedUsers(profile, grantedUsers);
                }
                
                // The group set is handled the same way, independently of the user set.
                if (!groupIds.isEmpty())
                {
                    Set<String> grantedGroups = cart.getGrantedGroups(profile);
                    grantedGroups.removeAll(groupIds);
                    cart.setGrantedGroups(profile, grantedGroups);
                }
                
                // The cart is saved on every authorised call, even when both id lists were empty.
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
