/*
 * Cocoon action that adds user or group ids to one of a cart's two grant sets: read or write. The
 * sitemap parameter "type" picks users or groups. The request gives "cartId", "ids" and
 * "profileId". Only the cart's author may change it, which means the current login must equal the
 * cart's author login. The action returns an empty map on success, or a map whose "message" is
 * "not-allowed" when nothing was changed. The services looked up in service() are the ones act()
 * uses, so service() must run first.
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
import org.apache.commons.lang3.StringUtils;

/**
 * Assign rights to a cart
 */
public class AssignRightsAction extends ServiceableAction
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
        List<String> ids = Arrays.asList(request.getParameterValues("ids"));
        String profileId = request.getParameter("profileId");
        String type = parameters.getParameter("type");
        
        Cart cart = null;
        
        if (StringUtils.isNotEmpty(cartId))
        {
            cart = (Cart) _resolver.resolveById(cartId);
            
            // The type must be exactly "users" or "groups", so the later branches only need to
            // test for "users".
            if (!"users".equals(type) && !"groups".equals(type))
            {
                throw new IllegalArgumentException("Unexpected type parameter : " + type);
            }
            
            if (!"read_access".equals(profileId) && !"write_access".equals(profileId))
            {
                throw new IllegalArgumentException("Unexpected profile identifier : " + profileId);
            }
            
            String author = cart.getAuthor();
            // A cart with a null author can never be changed through this action; anyone else gets
            // the "not-allowed" result.
            if (author != null && StringUtils.equals(author, _userProvider.getUser().getLogin()))
            {
                // The profile has already been checked, so "read_access" or "write_access" is
                // upper-cased and looked up by enum constant name, for example READ_ACCESS.
                Cart.CartProfile profile = Cart.CartProfile.valueOf(profileId.toUpperCase());
                
                Set<String> allEntries = "users".equals(type) ? cart.getGrantedUsers(profile) : cart.getGrantedGroups(profile);
                // The new ids are merged into the existing set. For example, granted {a, b} with
                // ids [b, c] becomes {a, b, c}; ids already granted are left as they are.
                for (String id : ids)
                {
                    if (!allEntries.contains(id))
                    {
                        allEntries.add(id);
                    }
                }
                
                // The merged set is written back through the setter that matches the type it was
                // read with.
                if ("users".equals(type))
                {
                    cart.setGrantedUsers(profile, allEntries);
                }
                else
                {
                    cart.setGrantedGroups(profile, allEntries);
                }
                cart.saveChanges();
            }
            else
            {
                // The author check failed, so the cart is neither modified nor saved.
                results.put("message", "not-allowed");
            }
            
            return results;
        }
        else
        {
            // Thrown when "cartId" is absent or empty, before any cart lookup.
            throw new IllegalArgumentException("Mandatory cart id parameter is missing.");
        }
    }
}
