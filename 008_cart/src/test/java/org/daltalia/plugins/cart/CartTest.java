/*
 * Before each test, starts a host with three users and the group editors, logs in as alice and
 * creates a cart. The tests then drive the cart actions and generator through host commands and
 * inspect both the JSON they answer and the JCR node behind the cart. They cover naming of
 * same-titled carts and the author-only edit. They also cover how delete and information sort ids
 * into done, not allowed and unknown, adding and removing elements, and how visibility and user or
 * group grants give read and write rights.
 */
package org.daltalia.plugins.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.daltalia.runtime.start.Host;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CartTest
{
    private static final String ACTIONS = "org.daltalia.plugins.cart.actions.";

    private Host _host;
    private String _cartId;

    @BeforeEach
    void createCart() throws Exception
    {
        // The value of group.editors makes carol its member; bob belongs to no group here.
        _host = Host.start(Map.of("user.alice", "Alice Martin", "user.bob", "Bob Durand", "user.carol", "Carol Petit", "group.editors", "carol"));
        _host.execute("user alice");
        // Each command runs as the user named by the last "user" command, so alice is the author
        // of _cartId.
        _cartId = result("action " + ACTIONS + "CreateCartAction title=\"My cart\" description=First").getString("id");
    }

    private JSONObject result(String command) throws Exception
    {
        // Takes the first line starting with "result: " and parses what follows its 8 characters
        // as JSON. If no such line exists, orElseThrow fails the test.
        return new JSONObject(_host.execute(command).lines().filter(l -> l.startsWith("result: ")).findFirst().orElseThrow().substring(8));
    }

    private JSONObject json(String command) throws Exception
    {
        // Same as result, for the line prefixed "json: ", whose 6 characters are skipped.
        return new JSONObject(_host.execute(command).lines().filter(l -> l.startsWith("json: ")).findFirst().orElseThrow().substring(6));
    }

    private JSONObject info(String id) throws Exception
    {
        return json("action " + ACTIONS + "GetCartInformationAction ids=" + id);
    }

    private Node node(String id) throws Exception
    {
        Session session = _host.login();
        // The part of a cart id after "://" is looked up as the identifier of its node.
        return session.getNodeByIdentifier(id.substring(id.indexOf("://") + 3));
    }

    @Test
    void createGivesASecondCartOfTheSameTitleANumber() throws Exception
    {
        String second = result("action " + ACTIONS + "CreateCartAction title=\"My cart\" description=Other").getString("id");
        assertEquals("my-cart", node(_cartId).getName());
        // A second cart titled "My cart" gets the node name my-cart_2 and the title "My cart (2)".
        // A new cart shows as PRIVATE.
        assertEquals("my-cart_2", node(second).getName());
        JSONObject cart = info(second).getJSONArray("carts").getJSONObject(0);
        assertEquals("My cart (2)", cart.getString("title"));
        assertEquals("alice", cart.getString("authorLogin"));
        assertEquals("Alice Martin", cart.getString("authorFullName"));
        assertEquals("PRIVATE", cart.getString("visibility"));
    }

    @Test
    void editIsForTheAuthorOnly() throws Exception
    {
        assertEquals(_cartId, result("action " + ACTIONS + "EditCartAction id=" + _cartId + " title=Renamed description=Second").getString("id"));
        assertEquals("Renamed", info(_cartId).getJSONArray("carts").getJSONObject(0).getString("title"));

        _host.execute("user bob");
        // Bob is refused, and reading back as alice shows the title unchanged.
        assertEquals("not-allowed", result("action " + ACTIONS + "EditCartAction id=" + _cartId + " title=Mine description=x").getString("message"));
        _host.execute("user alice");
        assertEquals("Renamed", info(_cartId).getJSONArray("carts").getJSONObject(0).getString("title"));
    }

    @Test
    void deleteSortsDeletedRefusedAndUnknownCarts() throws Exception
    {
        _host.execute("user bob");
        String bobs = result("action " + ACTIONS + "CreateCartAction title=Bob description=x").getString("id");
        // Three ids are passed: alice's cart, which bob cannot write; bob's own cart; and an id
        // with no node behind it. Each lands in its own list, and the refused cart is listed by
        // its title rather than its id.
        JSONObject deleted = json("action " + ACTIONS + "DeleteCartAction id=" + _cartId + " id=" + bobs + " id=cart://00000000-0000-0000-0000-000000000000");
        assertEquals(List.of(bobs), deleted.getJSONArray("deletedCarts").toList());
        assertEquals(List.of("My cart"), deleted.getJSONArray("notallowedCarts").toList());
        assertEquals(List.of("cart://00000000-0000-0000-0000-000000000000"), deleted.getJSONArray("unknownCarts").toList());
        _host.execute("user alice");
        // Alice's cart still exists after bob's delete.
        assertEquals(1, info(_cartId).getJSONArray("carts").length());
    }

    @Test
    void addElementsNeedsTheWriteRight() throws Exception
    {
        String context = "context='{\"cartId\":\"" + _cartId + "\",\"type\":\"content\",\"ids\":[\"content://a\",\"content://b\"]}'";
        assertEquals(_cartId, result("action " + ACTIONS + "AddCartElementAction " + context).getString("id"));
        result("action " + ACTIONS + "AddCartElementAction context='{\"cartId\":\"" + _cartId + "\",\"type\":\"cartquery\",\"title\":\"Q\",\"description\":\"d\"}'");
        Node cart = node(_cartId);
        // Contents are kept in one multi-valued property, while the query is stored as a child
        // node of the cart.
        assertEquals(2, cart.getProperty("daltalia:contents").getValues().length);
        assertEquals("Q", cart.getNodes().nextNode().getProperty("daltalia:title").getString());

        _host.execute("user bob");
        // This action reports refusal under "msg", not "message" as the edit action does, and no
        // resource property is written.
        assertEquals("not-allowed", result("action " + ACTIONS + "AddCartElementAction context='{\"cartId\":\"" + _cartId + "\",\"type\":\"resource\",\"ids\":[\"r\"]}'").getString("msg"));
        assertFalse(node(_cartId).hasProperty("daltalia:resources"));
    }

    @Test
    void removeElementsDropsContentsAndQueries() throws Exception
    {
        result("action " + ACTIONS + "AddCartElementAction context='{\"cartId\":\"" + _cartId + "\",\"type\":\"content\",\"ids\":[\"content://a\",\"content://b\"]}'");
        result("action " + ACTIONS + "AddCartElementAction context='{\"cartId\":\"" + _cartId + "\",\"type\":\"cartquery\",\"title\":\"Q\",\"description\":\"d\"}'");
        // A stored query's element id is the identifier of its child node.
        String queryId = node(_cartId).getNodes().nextNode().getIdentifier();
        String elements = "[{\"type\":\"content\",\"id\":\"content://a\"},{\"type\":\"cartquery\",\"id\":\"" + queryId + "\"}]";
        assertEquals(_cartId, result("action " + ACTIONS + "DeleteCartElementAction context='{\"cartId\":\"" + _cartId + "\",\"cartElements\":" + elements + "}'").getString("id"));
        Node cart = node(_cartId);
        assertEquals("content://b", cart.getProperty("daltalia:contents").getValues()[0].getString());
        assertEquals(1, cart.getProperty("daltalia:contents").getValues().length);
        assertFalse(cart.getNodes().hasNext());
    }

    @Test
    void informationReportsRefusedCartsAsNotAllowed() throws Exception
    {
        _host.execute("user bob");
        // Appending " ids=…" to the id makes the action receive two ids.
        JSONObject info = info(_cartId + " ids=cart://00000000-0000-0000-0000-000000000000");
        assertEquals(0, info.getJSONArray("carts").length());
        assertEquals("My cart", info.getJSONArray("notAllowedCarts").getJSONObject(0).getString("title"));
        assertEquals(List.of("cart://00000000-0000-0000-0000-000000000000"), info.getJSONArray("unknownCarts").toList());
    }

    @Test
    void visibilityAndReadGrantLetAnotherUserRead() throws Exception
    {
        // A successful visibility change answers an empty result map.
        assertEquals(0, result("action " + ACTIONS + "visibility.ChangeVisibilityAction cartId=" + _cartId + " visibility=shared").length());
        result("action " + ACTIONS + "visibility.AssignRightsAction cartId=" + _cartId + " ids=bob profileId=read_access sitemap:type=users");

        _host.execute("user bob");
        JSONObject cart = info(_cartId).getJSONArray("carts").getJSONObject(0);
        assertEquals("SHARED", cart.getString("visibility"));
        // With SHARED visibility and a read grant, bob reads but cannot write. He is also refused
        // when changing the visibility or granting himself write access.
        assertTrue(cart.getBoolean("canRead"));
        assertFalse(cart.getBoolean("canWrite"));
        assertEquals("not-allowed", result("action " + ACTIONS + "visibility.ChangeVisibilityAction cartId=" + _cartId + " visibility=public").getString("message"));
        assertEquals("not-allowed", result("action " + ACTIONS + "visibility.AssignRightsAction cartId=" + _cartId + " ids=bob profileId=write_access sitemap:type=users").getString("message"));

        _host.execute("user alice");
        // Once the cart is PRIVATE, bob's read grant no longer lets him read it.
        result("action " + ACTIONS + "visibility.ChangeVisibilityAction cartId=" + _cartId + " visibility=private");
        _host.execute("user bob");
        assertEquals(1, info(_cartId).getJSONArray("notAllowedCarts").length());
    }

    @Test
    void removeAssignmentWithdrawsUserAndGroupGrants() throws Exception
    {
        result("action " + ACTIONS + "visibility.AssignRightsAction cartId=" + _cartId + " ids=bob profileId=write_access sitemap:type=users");
        result("action " + ACTIONS + "visibility.AssignRightsAction cartId=" + _cartId + " ids=editors profileId=write_access sitemap:type=groups");
        _host.execute("user carol");
        // Carol writes through the write grant on editors, not through any grant of her own.
        assertTrue(info(_cartId).getJSONArray("carts").getJSONObject(0).getBoolean("canWrite"));

        _host.execute("user alice");
        // One RemoveAssignmentAction withdraws the user grant and the group grant together. After
        // it, carol and bob are both refused, as the cart is still PRIVATE.
        assertEquals(0, result("action " + ACTIONS + "visibility.RemoveAssignmentAction cartId=" + _cartId + " profileId=write_access userIds=bob groupIds=editors").length());
        _host.execute("user carol");
        assertEquals(1, info(_cartId).getJSONArray("notAllowedCarts").length());
        _host.execute("user bob");
        assertEquals(1, info(_cartId).getJSONArray("notAllowedCarts").length());
    }

    @Test
    void generatorListsTheCartsOfEachProfile() throws Exception
    {
        _host.execute("user bob");
        result("action " + ACTIONS + "CreateCartAction title=\"Bob's\" description=x");
        _host.execute("user alice");
        result("action " + ACTIONS + "visibility.ChangeVisibilityAction cartId=" + _cartId + " visibility=public");
        result("action " + ACTIONS + "visibility.AssignRightsAction cartId=" + _cartId + " ids=editors profileId=write_access sitemap:type=groups");

        String generator = "generate org.daltalia.plugins.cart.generators.CartsGenerator sitemap:profile=";
        _host.execute("user bob");
        String read = _host.execute(generator + "read_access");
        // Bob's read_access listing has alice's public cart and his own. His write_access listing
        // leaves out alice's cart, since he only reads it.
        assertTrue(read.contains("<title>My cart</title>") && read.contains("<title>Bob's</title>"), read);
        assertTrue(read.contains("<authorFullName>Alice Martin</authorFullName><visibility>PUBLIC</visibility><canRead>true</canRead><canWrite>false</canWrite>"), read);
        String write = _host.execute(generator + "write_access");
        assertFalse(write.contains("My cart"), write);

        _host.execute("user carol");
        assertTrue(_host.execute(generator + "write_access").contains("<canWrite>true</canWrite>"));
        // Counting "<cart " by splitting: "a<cart x<cart y" splits into 3 parts, giving 2. Carol
        // sees only alice's cart, and bob's private cart stays hidden.
        assertEquals(1, _host.execute(generator + "read_access").split("<cart ").length - 1);
    }
}
