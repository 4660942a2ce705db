package org.daltalia.plugins.microsoft365;

import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.graph.drives.item.DriveItemRequestBuilder;
import com.microsoft.graph.drives.item.items.item.searchwithq.SearchWithQGetResponse;
import com.microsoft.graph.drives.item.items.item.searchwithq.SearchWithQRequestBuilder;
import com.microsoft.graph.drives.item.recent.RecentGetResponse;
import com.microsoft.graph.drives.item.recent.RecentRequestBuilder;
import com.microsoft.graph.drives.item.sharedwithme.SharedWithMeGetResponse;
import com.microsoft.graph.drives.item.sharedwithme.SharedWithMeRequestBuilder;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCollectionResponse;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.UserItemRequestBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.daltalia.core.ui.Callable;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.extrausermgt.users.aad.GraphClientProvider;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.data.holder.ModelAwareDataHolder;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.web.repository.page.ZoneItem;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * Connector to get information from OneDrive
 */
public class OneDriveConnector extends AbstractLogEnabled implements Component, Serviceable
{
    /** The ROLE */
    public static final String ROLE = OneDriveConnector.class.getName();

    private static final String[] __DRIVE_ITEM_SELECT = new String[] {"id", "type", "name", "webUrl", "webDavUrl", "file", "size", "folder", "package", "parentReference", "remoteItem", "sharepointIds", "createdBy"}; 
    private static final float __PAGING_MARGIN = 1.1f; // Whenever a limited number of results is requested, ask for 10% more items per page.

    /** The provider of Graph clients */
    protected GraphClientProvider _graphClientProvider;
    /** The service to find the current user */
    protected CurrentUserProvider _currentUserProvider;
    /** The service to resolve DaltaliaObjects */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _graphClientProvider = (GraphClientProvider) manager.lookup(GraphClientProvider.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Enumeration of the configurable types of resources
     */
    public enum ResourceType
    {
        /** Resources whose the user is owner */
        USER_FILES,
        /** Resources which are shared with the user */
        SHARED_FILES,
        /** Resources which have been recently used by the user */
        RECENT_FILES;
    }

    /**
     * Get the resources declared in the zone item configuration and available for the current user. The owned, recent or shared files depend on the configuration of the zone item.
     * <ul>
     *   <li>type = the type of resources to retrieve (@see ResourceType)</li>
     *   <li>max-results = the maximum number of resources to retrieve</li>
     * </ul>
     * @param zoneItemId The ID of the zone item
     * @param itemId The ID of the folder to read (optional)
     * @param driveId The ID of the drive to read (or null to use the current user's OneDrive id)
     * @param contextualParameters The contextual parameters
     * @return the list of resources
     */
    @Callable(rights = "")
    public Map<String, Object> getFiles(String zoneItemId, String itemId, String driveId, Map<String, Object> contextualParameters)
    {
        UserIdentity currentUser = _currentUserProvider.getUser();

        // Item id is set, we want to list a folder (from a previous call), not display the zone-item resources
        if (StringUtils.isNotBlank(itemId))
        {
            return getChildren(currentUser, itemId, driveId, contextualParameters);
        }

        // Otherwise, get the zone item
        ZoneItem zoneItem = (ZoneItem) _resolver.resolveById(zoneItemId);
        ModelAwareDataHolder serviceParameters = zoneItem.getServiceParameters();
        ResourceType type = ResourceType.valueOf((String) serviceParameters.getValue("type", false, ResourceType.USER_FILES.name()));
        Long maxResults = (Long) serviceParameters.getValue("max-results", false, 10L);

        // And check which file should be retrieved
        switch (type)
        {
            case USER_FILES:
                return getChildren(currentUser, "", "", contextualParameters);
            case RECENT_FILES:
                return recentFiles(currentUser, maxResults.intValue());
            case SHARED_FILES:
                return sharedFiles(currentUser, maxResults.intValue());
            default:
                throw new IllegalArgumentException("Unexpected type of OneDrive resources: " + type);
        }
    }

    /**
     * Retrieve the recent files from OneDrive
     * @param user The current user identity
     * @param maxResults A maximum number of resources to retrieve (limited to 999)
     * @return the list of recent files
     */
    public Map<String, Object> recentFiles(UserIdentity user, int maxResults)
    {
        try
        {
            // Retrieving the user's drive ID
            UserItemRequestBuilder requestBuilder = _graphClientProvider.getUserRequestBuilder(user);
            String userDriveId = requestBuilder.drive().get().getId();

            // Retrieve the recently modified files of the user's drive.
            GraphServiceClient graphClient = _graphClientProvider.getGraphClient();
            RecentRequestBuilder builder = graphClient.drives().byDriveId(userDriveId).recent();
            RecentGetResponse recentItemsResponse =  builder.get(requestConfiguration -> {
                requestConfiguration.queryParameters.top = Math.min(Math.round(maxResults * __PAGING_MARGIN), 999);
                requestConfiguration.queryParameters.select = __DRIVE_ITEM_SELECT;
            });

            List<Map<String, Object>> files = new ArrayList<>();
            new PageIterator.Builder<DriveItem, RecentGetResponse>().client(graphClient).collectionPage(recentItemsResponse)
                .collectionPageFactory(RecentGetResponse::createFromDiscriminatorValue)
                .processPageItemCallback(driveItem -> {
                    Map<String, Object> json = _driveItem2JSON(driveItem, userDriveId);
                    if (json != null)
                    {
                        files.add(json);
                    }
                    return files.size() < maxResults; // Stop when there are enough files
                })
                .build().iterate();

            return Map.of("results", files);
        }
        catch (GraphClientProvider.GraphClientException e)
        {
            getLogger().warn("Failed to get a Graph Client for user " + user, e);
            return Map.of("error", "user-unknown");
        }
        catch (Exception e)
        {
            getLogger().warn("An error occured while contacting the graph endpoint for user " + user, e);
            return Map.of("error", "request-failed");
        }
    }

    /**
     * Retrieve the files shared with the user
     * @param user The current user identity
     * @param maxResults The maximum number of results to return
     * @return a Map containing the list of files shared with the user
     */
    public Map<String, Object> sharedFiles(UserIdentity user, int maxResults)
    {
        try
        {
            // Retrieving the user's drive ID
            UserItemRequestBuilder requestBuilder = _graphClientProvider.getUserRequestBuilder(user);
            String userDriveId = requestBuilder.drive().get().getId();

            // Retrieve the files shared with the user
            GraphServiceClient graphClient = _graphClientProvider.getGraphClient();
            SharedWithMeRequestBuilder builder = graphClient.drives().byDriveId(userDriveId).sharedWithMe();
            SharedWithMeGetResponse sharedWithMeResponse =  builder.get(requestConfiguration -> {
                requestConfiguration.queryParameters.top = Math.min(Math.round(maxResults * __PAGING_MARGIN), 999);
                requestConfiguration.queryParameters.select = __DRIVE_ITEM_SELECT;
            });

            List<Map<String, Object>> files = new ArrayList<>();
            new PageIterator.Builder<DriveItem, SharedWithMeGetResponse>().client(graphClient).collectionPage(sharedWithMeResponse)
                .collectionPageFactory(SharedWithMeGetResponse::createFromDiscriminatorValue)
                .processPageItemCallback(item -> {
                    Map<String, Object> json = _driveItem2JSON(item, userDriveId);
                    if (json != null && json.get("driveId") != null) // Exclude files on user's drive
                    {
                        files.add(json);
                    }
                    return files.size() < maxResults; // Stop when there are enough files
                })
                .build().iterate();

            return Map.of("results", files);
        }
        catch (GraphClientProvider.GraphClientException e)
        {
            getLogger().warn("Failed to get a Graph Client for user " + user, e);
            return Map.of("error", "user-unknown");
        }
        catch (Exception e)
        {
            getLogger().warn("An error occured while contacting the graph endpoint for user " + user, e);
            return Map.of("error", "request-failed");
        }
    }

    /**
     * Get the children of a given item. If item id is empty, then items are retrieved at the root of the drive.
     * @param user The current user's identity
     * @param itemId The ID of the parent item to get the children from
     * @param driveId The ID of the drive to read (or empty to use the current user's OneDrive id)
     * @param contextualParameters The contextual parameters
     * @return the list of children items
     */
    public Map<String, Object> getChildren(UserIdentity user, String itemId, String driveId, Map<String, Object> contextualParameters)
    {
        try
        {
            // no need to limit results
            UserItemRequestBuilder requestBuilder = _graphClientProvider.getUserRequestBuilder(user);
            String userDriveId = requestBuilder.drive().get().getId();
            GraphServiceClient graphClient = _graphClientProvider.getGraphClient();

            DriveItemRequestBuilder driveRequestBuilder = graphClient.drives().byDriveId(StringUtils.isNotEmpty(driveId) ? driveId : userDriveId);
            String itemToRequest = StringUtils.isNotEmpty(itemId) ? itemId : driveRequestBuilder.root().get().getId();

            DriveItemCollectionResponse driveItemResponse =  driveRequestBuilder.items().byDriveItemId(itemToRequest)
                .children().get(requestConfiguration -> {
                    requestConfiguration.queryParameters.select = __DRIVE_ITEM_SELECT;
                });

            List<Map<String, Object>> files = new ArrayList<>();
            new PageIterator.Builder<DriveItem, DriveItemCollectionResponse>().client(graphClient).collectionPage(driveItemResponse)
                .collectionPageFactory(DriveItemCollectionResponse::createFromDiscriminatorValue)
                .processPageItemCallback(item -> {
                    Map<String, Object> json = _driveItem2JSON(item, userDriveId);
                    if (json != null)
                    {
                        files.add(json);
                    }
                    return true; // Always read all children
                })
                .build().iterate();

            return Map.of("results", files);
        }
        catch (GraphClientProvider.GraphClientException e)
        {
            getLogger().warn("Failed to get a Graph Client for user " + user, e);
            return Map.of("error", "user-unknown");
        }
        catch (Exception e)
        {
            getLogger().warn("An error occured while contacting the graph endpoint for user " + user, e);
            return Map.of("error", "request-failed");
        }
    }

    /**
     * Search the current user's drive for files matching the given pattern.
     * @param zoneItemId the zone item ID
     * @param pattern The pattern to use in the search
     * @param contextualParameters The contextual parameters
     * @return The list of found items in JSON form
     */
    @Callable(rights = "")
    @SuppressWarnings("checkstyle:magicnumber")
    public Map<String, Object> searchFiles(String zoneItemId, String pattern, Map<String, Object> contextualParameters)
    {
        UserIdentity currentUser = _currentUserProvider.getUser();
        try
        {
            // Get the current user's drive id
            UserItemRequestBuilder userRequestBuilder = _graphClientProvider.getUserRequestBuilder(currentUser);
            Drive drive = userRequestBuilder.drive().get();
            String userDriveId = drive.getId();

            // Get the maximum number of search results configured on the zone item
            ZoneItem zoneItem = (ZoneItem) _resolver.resolveById(zoneItemId);
            ModelAwareDataHolder serviceParameters = zoneItem.getServiceParameters();
            Long maxResults = (Long) serviceParameters.getValue("max-search-results", false, 5L);

            GraphServiceClient graphClient = _graphClientProvider.getGraphClient();
            DriveItemRequestBuilder driveRequestBuilder = graphClient.drives().byDriveId(userDriveId);

            SearchWithQRequestBuilder searchWithQRequestBuilder = driveRequestBuilder.items().byDriveItemId(driveRequestBuilder.root().get().getId()).searchWithQ(pattern);
            SearchWithQGetResponse searchWithQGetResponse =  searchWithQRequestBuilder.get(requestConfiguration -> {
                requestConfiguration.queryParameters.top = Math.min(Math.round(maxResults * __PAGING_MARGIN), 999);
                requestConfiguration.queryParameters.select = __DRIVE_ITEM_SELECT;
            });

            List<Map<String, Object>> files = new ArrayList<>();
            PageIterator<DriveItem, SearchWithQGetResponse> pageIterator = new PageIterator.Builder<DriveItem, SearchWithQGetResponse>().client(graphClient).collectionPage(searchWithQGetResponse)
                .collectionPageFactory(SearchWithQGetResponse::createFromDiscriminatorValue)
                .processPageItemCallback(item -> {
                    Map<String, Object> json = _driveItem2JSON(item, userDriveId);
                    if (json != null)
                    {
                        files.add(json);
                    }
                    return files.size() < maxResults; // Stop when there are enough files
                })
                .build();
            pageIterator.iterate();

            if (pageIterator.getPageIteratorState() != PageIterator.PageIteratorState.COMPLETE)
            {
                // Provide a link to onedrive to display all the results
                String oneDriveUrl = drive.getWebUrl();
                oneDriveUrl += "?q=" + URLEncoder.encode(StringUtils.defaultString(pattern), StandardCharsets.UTF_8) + "*&searchScope=all";
                return Map.of("results", files, "has-more", oneDriveUrl);
            }
            else
            {
                return Map.of("results", files);
            }
        }
        catch (GraphClientProvider.GraphClientException e)
        {
            getLogger().warn("Failed to get a Graph Client for user " + currentUser, e);
            return Map.of("error", "user-unknown");
        }
        catch (Exception e)
        {
            getLogger().warn("Failed to search drive for user " + currentUser, e);
            return Map.of("error", "request-failed");
        }
    }

    private Map<String, Object> _driveItem2JSON(DriveItem item, String userDriveId)
    {
        // Filter OneNote binaries and meta-data
        String itemName = item.getName();
        if (StringUtils.equals(itemName, "OneNote_RecycleBin")
            || StringUtils.equals(itemName, "OneNote_DeletedPages.one")
            || StringUtils.endsWith(itemName, ".onetoc2"))
        {
            return null;
        }

        Map<String, Object> json = new HashMap<>();
        json.put("itemId", item.getId());
        json.put("name", itemName);

        // Fall back on the webDav url when no web url is available
        if (item.getWebUrl() != null)
        {
            json.put("webUrl", item.getWebUrl());
        }
        else if (item.getWebDavUrl() != null)
        {
            json.put("webUrl", item.getWebDavUrl());
        }

        try
        {
            // Set the drive ID if the file is on an other drive than the user's drive.
            if (item.getParentReference() != null || (item.getRemoteItem() != null && item.getRemoteItem().getParentReference() != null))
            {
                String driveId = item.getParentReference() != null ? item.getParentReference().getDriveId() : item.getRemoteItem().getParentReference().getDriveId();
                if (!StringUtils.equals(driveId, userDriveId))
                {
                    json.put("driveId", driveId);
                    _getItemLocation(item).ifPresent(location -> json.putAll(location));
                }
            }
        }
        catch (GraphClientProvider.GraphClientException e)
        {
            getLogger().info("An error occured while retrieving the location of file " + itemName, e);
        }

        if (item.getPackage() != null && StringUtils.equals(item.getPackage().getType(), "oneNote"))
        {
            json.putAll(Map.of(
                "type", "file",
                "mime-type", "application/msonenote",
                "size", item.getSize()
            ));
        }
        else if(item.getFolder() != null)
        {
            json.putAll(_folder2JSON(item));
        }
        else if (item.getFile() != null)
        {
            json.putAll(_file2JSON(item));
        }

        return json;
    }

    private Map<String, Object> _folder2JSON(DriveItem item)
    {

        return Map.of(
            "type", "folder",
            "hasChildren", item.getFolder().getChildCount().intValue() != 0
        );
    }

    private Map<String, Object> _file2JSON(DriveItem item)
    {
        return Map.of(
            "type", "file",
            "mime-type", item.getFile().getMimeType(),
            "size", item.getSize()
        );
    }

    /**
     * Get the location of an item: whether its on the user drive or on a remote site (and which one)
     * @param item The item to find the location for
     * @return Some location description if any is found (drive type and label)
     * @throws GraphClientProvider.GraphClientException if an error occurs while accessing the graph API
     */
    private Optional<Map<String, Object>> _getItemLocation(DriveItem item) throws GraphClientProvider.GraphClientException
    {
        if (item.getSharepointIds() != null || (item.getRemoteItem() != null && item.getRemoteItem().getSharepointIds() != null))
        {
            String siteId = item.getSharepointIds() != null ? item.getSharepointIds().getSiteId() : item.getRemoteItem().getSharepointIds().getSiteId();
            Site site = _graphClientProvider.getGraphClient().sites().bySiteId(siteId).get(requestConfiguration -> {
                requestConfiguration.queryParameters.select = new String[] {"displayName", "webUrl"};
            });
            return Optional.of(_locationToI18N(site.getDisplayName(), StringUtils.contains(site.getWebUrl(), "/personal/")));
        }
        else if (item.getCreatedBy() != null && item.getCreatedBy().getUser() != null)
        {
            return Optional.of(_locationToI18N(item.getCreatedBy().getUser().getDisplayName(), true));
        }
        else if (item.getRemoteItem() != null && item.getRemoteItem().getCreatedBy() != null && item.getRemoteItem().getCreatedBy().getUser() != null)
        {
            return Optional.of(_locationToI18N(item.getRemoteItem().getCreatedBy().getUser().getDisplayName(), true));
        }
        return Optional.empty();
    }

    private Map<String, Object> _locationToI18N(String name, boolean isUser)
    {
        return isUser ? Map.of("driveType", "user", "driveLabel", name) : Map.of("driveType", "sharepoint", "driveLabel", name);
    }
}
