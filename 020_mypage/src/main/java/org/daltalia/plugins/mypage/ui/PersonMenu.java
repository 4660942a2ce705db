package org.daltalia.plugins.mypage.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.runtime.ui.ClientSideElement;
import org.daltalia.runtime.util.I18nizableText;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Building of the mypage user menu
 */
public class PersonMenu extends UserAwareStaticMenu
{
    /** The list of items */
    protected List<MenuItem> _items;
    
    // The menu index will set automatically on each item
    private int _menuIndex;

    @Override
    public Map<String, I18nizableText> getParameters(Map<String, Object> contextualParameters)
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        
        parameters.putAll(super.getParameters(contextualParameters));
        
        List<MenuItem> filteredItems = _getFilteredItems();
        // Two or more visible items produce a nested menu. The keys use each item's configured
        // index, not its position in the filtered list.
        if (filteredItems.size() > 1)
        {
            for (MenuItem item : filteredItems)
            {
                String prefix = "menu-" + item.getIndex();

                //Add main parameters
                parameters.put(prefix, new I18nizableText(item.getId()));
                
                // Each item parameter becomes menu-N-name. For example, "label" on item 1 becomes
                // menu-1-label.
                for (String param : item.getParameters().keySet())
                {
                    I18nizableText text = item.getParameters().get(param);
                    parameters.put(prefix + "-" + param, text);
                }
            }
            parameters.put("menu-size", new I18nizableText(Integer.toString(filteredItems.size())));
        }
        else if (filteredItems.size() == 1)
        {
            // Display nested the menu only if there are more than one
            MenuItem item = filteredItems.get(0);
            // A single visible item is flattened into top-level button parameters. No visible item
            // adds nothing.
            parameters.putAll(_getSingleItemParameters(item));
        }

        return parameters;
    }
    
    @Override
    public ClientSideElement.Script getScript(Map<String, Object> contextParameters)
    {
        ClientSideElement.Script script = super.getScript(contextParameters);
                
        // This must use the same filtering as getParameters. A single visible item then becomes a
        // plain ActionButton matching the flattened parameters. Rights are checked again on each
        // call.
        if (_getFilteredItems().size() == 1)
        {
            List<String> js = script.getScriptFiles();
            List<String> css = script.getCSSFiles();
            
            String classname = "org.daltalia.ribbon.control.button.ActionButton";
            
            // Only the class changes; the original script and CSS files are kept.
            script = new ClientSideElement.Script(classname, js, css);
        }
        
        return script;
    }
    
    /**
     * Configure the menu items from the configuration
     * @param configuration The configuration
     * @throws ConfigurationException If an error occurs.
     */
    protected void _configureItemsMenu(Configuration configuration) throws ConfigurationException
    {
        _items = new ArrayList<>();
        for (Configuration itemConfiguration : configuration.getChildren("menu-item"))
        {
            String id = itemConfiguration.getAttribute("id");
            Map<String, I18nizableText> parameters = _getItemParameters(itemConfiguration);
            
            // The raw value of the "right" parameter is the right id. Without it the item is
            // visible to everyone.
            String right = parameters.containsKey("right") ? parameters.get("right").getLabel() : null;
            MenuItem item = new MenuItem(id, _menuIndex, right, parameters);
            _items.add(item);
            
            // Indexes follow the document order of the menu-item elements.
            _menuIndex++;
        }
    }
    
    /**
     * Retrieves the items that the current user is allowed to see
     * @return the filtered items
     */
    protected List<MenuItem> _getFilteredItems()
    {
        // Configured order is kept.
        List<MenuItem> filteredItems = new ArrayList<>(_items.size());
        for (MenuItem item : _items)
        {
            if (hasRight(item.getRight()))
            {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }
    
    /**
     * Check the right.
     * @param right the right to verify
     * @return true if the current user has the right, false otherwise
     */
    protected boolean hasRight(String right)
    {
        // A null right means no restriction, even for an anonymous user. Super users see every
        // item.
        if (right == null)
        {
            return true;
        }
        else if (_currentUserProvider.isSuperUser())
        {
            return true;
        }
        else
        {
            String userLogin = _currentUserProvider.getUser();
            if (userLogin == null)
            {
                return false;
            }
            else
            {
                Set<String> contexts = _rightsManager.getUserRightContexts(userLogin, right);
                for (String context : contexts)
                {
                    // Prefix match: holding the right in any context under the extension point's
                    // prefix is enough.
                    if (context.startsWith(_rightsContextPrefixEP.getContextPrefix()))
                    {
                        return true;
                    }
                }
                
                return false;
            }
        }
    }

    /**
     * Get the parameters from the configuration 
     * @param configuration The configuration
     * @return the parameters
     * @throws ConfigurationException If an error occurs.
     */
    protected Map<String, I18nizableText> _getItemParameters(Configuration configuration) throws ConfigurationException
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        for (Configuration paramConfiguration : configuration.getChildren("param"))
        {
            String name = paramConfiguration.getAttribute("name");
            
            // A param with no value becomes the empty string.
            String value = paramConfiguration.getValue("");
            
            // When both "i18n" and "file" are true, "i18n" wins.
            if (paramConfiguration.getAttributeAsBoolean("i18n", false))
            {
                parameters.put(name, new I18nizableText("plugin." + _pluginName, value));
            }
            else if (paramConfiguration.getAttributeAsBoolean("file", false))
            {
                // Paths resolve to this plugin's resources unless a "plugin" attribute names
                // another. For example, "img/x.png" gives /plugins/<plugin>/resources/img/x.png.
                String pluginName = paramConfiguration.getAttribute("plugin", getPluginName());
                parameters.put(name, new I18nizableText("/plugins/" + pluginName + "/resources/" + value));
            }
            else
            {
                parameters.put(name, new I18nizableText(value));                
            }
        }
        
        return parameters;
    }
    
    /**
     * Get the parameters for a single item
     * @param item The item
     * @return the parameters
     */
    protected Map<String, I18nizableText> _getSingleItemParameters(MenuItem item)
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        Map<String, I18nizableText> originalParameters = item.getParameters();
        // Renames item parameters to button parameter names: description becomes
        // default-description and iconSmall becomes icon-small. Missing ones are stored as null.
        parameters.put("label", originalParameters.get("label"));
        parameters.put("action", originalParameters.get("action"));
        parameters.put("default-description", originalParameters.get("description"));
        parameters.put("icon-small", originalParameters.get("iconSmall"));
        parameters.put("icon-medium", originalParameters.get("iconMedium"));
        parameters.put("icon-large", originalParameters.get("iconLarge"));
        parameters.put("workflow-action-id", originalParameters.get("workflow-action-id"));
        parameters.put("right", originalParameters.get("right"));
        
        return parameters;
    }
    
    /**
     * Define a menu item
     */
    protected class MenuItem
    {
        /** The item id */
        protected String _itemId;
        /** The index */
        protected int _itemIndex;
        /** The right to see the item */
        protected String _itemRight;
        /** The parameters of this item */
        protected Map<String, I18nizableText> _parameters;
        
        /**
         * Constructor
         * @param id The item id
         * @param index The index of the item
         * @param right The right name or null if there is no necessary right to see the item
         * @param parameters The parameters
         */
        public MenuItem(String id, int index, String right, Map<String, I18nizableText> parameters)
        {
            _itemId = id;
            _itemIndex = index;
            _itemRight = right;
            // The map is stored as given, so later changes to it show up in the item.
            _parameters = parameters;
        }

        /**
         * @return the id
         */
        public String getId()
        {
            return _itemId;
        }

        /**
         * @param id the id to set
         */
        public void setId(String id)
        {
            _itemId = id;
        }

        /**
         * @return the index
         */
        public int getIndex()
        {
            return _itemIndex;
        }

        /**
         * @param index the index to set
         */
        public void setIndex(int index)
        {
            this._itemIndex = index;
        }

        /**
         * @return the right
         */
        public String getRight()
        {
            return _itemRight;
        }

        /**
         * @param right the right to set
         */
        public void setRight(String right)
        {
            _itemRight = right;
        }

        /**
         * @return the parameters
         */
        public Map<String, I18nizableText> getParameters()
        {
            return _parameters;
        }

        /**
         * @param parameters the parameters to set
         */
        public void setParameters(Map<String, I18nizableText> parameters)
        {
            _parameters = parameters;
        }
    }
}
