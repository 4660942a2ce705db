/*
 * Restricts content deletion to users who hold the user directory delete right, checked against a
 * context built from the content name.
 */
package org.daltalia.plugins.userdirectory.clientside;

import org.daltalia.cms.repository.Content;
import org.daltalia.runtime.right.RightsManager;
import org.daltalia.web.clientsideelement.DeleteContentClientSideElement;

/**
 * Delete content client side element checking the user directory delete right
 */
public class DeleteUserContentClientSideElement extends DeleteContentClientSideElement
{
    @Override
    protected boolean hasRight(Content content)
    {
        // Only RIGHT_OK grants deletion; any other RightResult value makes hasRight return false.
        RightsManager.RightResult rightResult = _rightsManager.hasRight(_currentUserProvider.getUser(), "User_Directory_Right_Delete", "/contents/" + content.getName());
        return rightResult == RightsManager.RightResult.RIGHT_OK;
    }
}
