/*
 * Starts two clients on one root, writes 0 to the active node path, waits for one to start up,
 * then checks that only the node whose id was written there runs.
 */
package com.telnerex.CvFailover;

import static com.telnerex.CvFailover.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VotingTest {
	@Test
	void exactlyOneOfTwoVotingNodesBecomesActiveAndStarts() throws Exception {
		TestNode.setUp();
		CvFailoverClient one = start("rootPath=/voting", "myId=1");
		CvFailoverClient two = start("rootPath=/voting", "myId=2");
		set("/voting/activeNode", "0");
		await("a winner", () -> one.isStartingUp() || two.isStartingUp(), 10);
		String winner = data("/voting/activeNode");
		CvFailoverClient won = winner.equals("1") ? one : two;
		CvFailoverClient lost = won == one ? two : one;
		assertEquals(winner, won.myId);
		// The pause gives a second election time to show; the loser must still be neither starting
		// nor active.
		Thread.sleep(2000);
		assertTrue(won.isStartingUp() && won.isActiveNode);
		assertFalse(lost.isStartingUp() || lost.isActiveNode);
		assertEquals(winner, data("/voting/activeNode"));
	}
}
