package com.zenvitia.procol.server;

import com.zenvitia.procol.common.net.RequestType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Private and public messages, and the todo and bug lists of a project. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
    private static TestServer server;
    /**
     * Opened once for the class and not disconnected by any test.
     */
    private static TestServer.Client alice;
    private static TestServer.Client bob;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("");
        alice = server.openDemo("alice", "secret");
        bob = server.openDemo("bob", "pw");
    }

    @Test
    public void privateMessagesReachTheRecipientOnly() throws Exception {
        // The text is recipient, sender, subject, then the body, which may run over several lines.
        alice.send(RequestType.PRIVATE_MESSAGE_ADD, "bob\nalice\nLunch\nAt noon?\nBring tea");
        // The sender's reply names the recipient, and bob is told of the message with a separate
        // code.
        assertEquals("bob", alice.skipTo(RequestType.PRIVATE_MESSAGE_OK));
        bob.skipTo(RequestType.NEW_PRIVATE_MESSAGE);
        bob.send(RequestType.GET_PRIVATE_MESSAGE_LIST, "");
        String list = bob.skipTo(RequestType.PRIVATE_MESSAGE_LIST);
        assertTrue(list, list.startsWith("current=1\n") && list.contains("1.subject=Lunch\n1.sender=alice\n"));
        assertTrue(list, list.contains("1.replyto=alice"));
        bob.send(RequestType.GET_PRIVATE_MESSAGE, "1");
        assertEquals("At noon?\nBring tea", bob.skipTo(RequestType.PRIVATE_MESSAGE));
        // alice's own list stays empty, so the message is kept for its recipient alone.
        alice.send(RequestType.GET_PRIVATE_MESSAGE_LIST, "");
        assertEquals("current=0", alice.skipTo(RequestType.PRIVATE_MESSAGE_LIST));
        // The delete sends bob his emptied list before the OK.
        bob.send(RequestType.PRIVATE_MESSAGE_DELETE, "1");
        assertEquals("current=0", bob.skipTo(RequestType.PRIVATE_MESSAGE_LIST));
        bob.skipTo(RequestType.PRIVATE_MESSAGE_OK);
        // carol is a known user but not one the project allows, and the message to her is refused
        // with PRIVATE_MESSAGE_USER_NOT_EXIST.
        alice.send(RequestType.PRIVATE_MESSAGE_ADD, "carol\nalice\nHi\nthere");
        alice.skipTo(RequestType.PRIVATE_MESSAGE_USER_NOT_EXIST);
    }

    @Test
    public void publicMessagesReachEveryoneAndRelinkOnDelete() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Each public message carries sender, subject and body, and the three are numbered 1
            // to 3, as the requests by number below show.
            alice.send(RequestType.PUBLIC_MESSAGE_ADD, "alice\nNews " + i + "\ntext " + i);
            alice.skipTo(RequestType.PUBLIC_MESSAGE_OK);
            bob.skipTo(RequestType.NEW_PUBLIC_MESSAGE);
        }
        bob.send(RequestType.GET_PUBLIC_MESSAGE, "2");
        assertEquals("text 2", bob.skipTo(RequestType.PUBLIC_MESSAGE));
        // deleting the middle message links its neighbours to each other
        bob.send(RequestType.PUBLIC_MESSAGE_DELETE, "2");
        // The delete sends the new list to alice as well, with message 3 now pointing back to 1.
        String list = alice.skipTo(RequestType.PUBLIC_MESSAGE_LIST);
        assertTrue(list, list.startsWith("current=3\n") && list.contains("3.previous=1\n") && list.contains("1.subject=News 1"));
        assertTrue(list, !list.contains("2.subject"));
        // deleting the newest makes the one before it current
        bob.send(RequestType.PUBLIC_MESSAGE_DELETE, "3");
        // bob first reaches the list left by the earlier delete, still current=3, and only then
        // the one sent after this delete.
        assertTrue(bob.skipTo(RequestType.PUBLIC_MESSAGE_LIST).startsWith("current=3"));
        assertTrue(bob.skipTo(RequestType.PUBLIC_MESSAGE_LIST).startsWith("current=1\n1.date="));
        bob.send(RequestType.GET_PUBLIC_MESSAGE_LIST, "");
        list = bob.skipTo(RequestType.PUBLIC_MESSAGE_LIST);
        // The only remaining message has previous=0.
        assertTrue(list, list.startsWith("current=1\n") && list.endsWith("1.previous=0\n1.replyto=alice"));
    }

    @Test
    public void todoItemsAreAddedUpdatedAndDeleted() throws Exception {
        // The text is subject, priority, assignee, due date and state, then the remaining lines.
        alice.send(RequestType.TODO_ITEM_ADD, "Write tests\nhigh\nbob\n12/24/26\nopen\nAll of them\nsoon");
        alice.skipTo(RequestType.TODO_ITEM_OK);
        bob.skipTo(RequestType.NEW_TODO_ITEM);
        // An update leads with the item number. The list then shows bob as sender, so the sender
        // follows whoever last wrote the item.
        bob.send(RequestType.TODO_ITEM_UPDATE, "1\nWrite tests\nlow\nbob\n12/31/26\ndone\nAll done");
        bob.skipTo(RequestType.TODO_ITEM_OK);
        alice.skipTo(RequestType.NEW_TODO_ITEM);
        alice.send(RequestType.GET_TODO_ITEM_LIST, "");
        String list = alice.skipTo(RequestType.TODO_ITEM_LIST);
        assertTrue(list, list.contains("1.duedate=12/31/26\n1.subject=Write tests\n1.sender=bob\n1.assigned=bob\n"));
        assertTrue(list, list.contains("1.priority=low\n1.complete=done"));
        alice.send(RequestType.GET_TODO_ITEM, "1");
        assertEquals("All done", alice.skipTo(RequestType.TODO_ITEM));
        // Deleting the only item returns the emptied list before the OK.
        alice.send(RequestType.TODO_ITEM_DELETE, "1");
        assertEquals("current=0", alice.skipTo(RequestType.TODO_ITEM_LIST));
        alice.skipTo(RequestType.TODO_ITEM_OK);
    }

    @Test
    public void todoItemsPostedAtOnceAreAllKept() throws Exception {
        for (int i = 0; i < 100; i++) {
            alice.send(RequestType.TODO_ITEM_ADD, "A" + i + "\nlow\nbob\n12/24/26\nopen\nx");
            bob.send(RequestType.TODO_ITEM_ADD, "B" + i + "\nlow\nalice\n12/24/26\nopen\nx");
        }
        for (int i = 0; i < 100; i++) {
            alice.skipTo(RequestType.TODO_ITEM_OK);
            bob.skipTo(RequestType.TODO_ITEM_OK);
        }
        assertTrue(server.read("demo/todo").contains("current=200\n"));
    }

    @Test
    public void bugItemsAreAddedUpdatedAndDeleted() throws Exception {
        bob.send(RequestType.BUG_ITEM_ADD, "Crash on save\nhigh\nalice\n01/05/27\nopen\nStack trace");
        bob.skipTo(RequestType.BUG_ITEM_OK);
        alice.skipTo(RequestType.NEW_BUG_ITEM);
        alice.send(RequestType.BUG_ITEM_UPDATE, "1\nCrash on save\nhigh\nalice\n01/05/27\nfixed\nNull check");
        alice.skipTo(RequestType.BUG_ITEM_OK);
        bob.skipTo(RequestType.NEW_BUG_ITEM);
        bob.send(RequestType.GET_BUG_ITEM, "1");
        assertEquals("Null check", bob.skipTo(RequestType.BUG_ITEM));
        bob.send(RequestType.BUG_ITEM_DELETE, "1");
        // The delete sends the emptied list to both users, and the saved bugs file agrees.
        assertEquals("current=0", alice.skipTo(RequestType.BUG_ITEM_LIST));
        assertEquals("current=0", bob.skipTo(RequestType.BUG_ITEM_LIST));
        bob.skipTo(RequestType.BUG_ITEM_OK);
        assertTrue(server.read("demo/bugs").contains("current=0"));
    }
}
