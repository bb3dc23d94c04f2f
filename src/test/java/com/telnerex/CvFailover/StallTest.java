/*
 * Checks that a node stuck too long in one state is moved on: a passive node whose services run
 * has them stopped again, and a voting node held back by a foreign lock ends up declaring itself
 * active. Setting stateChangedAt to new Date(0), the epoch, makes the state look old at once
 * instead of waiting out the real timeout.
 */
package com.telnerex.CvFailover;

import static com.telnerex.CvFailover.TestNode.*;

import java.io.File;
import java.util.Date;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.jupiter.api.Test;

import com.telnerex.CvFailover.DetectStall.CurrentCSNodeState;

class StallTest {
	@Test
	void stalledPassiveAndVotingNodesAreMovedOn() throws Exception {
		TestNode.setUp();
		CvFailoverClient passive = start("rootPath=/passive");
		set("/passive/activeNode", "2");
		await("passive state", () -> passive.detectStall.state == CurrentCSNodeState.StatePassive, 30);
		for (String service : new File(DIR, "services").list())
			write("services/" + service, "RUNNING\n");
		scan(passive, "services up", () -> passive.monitorServicesStatus.areAllServicesUp);
		passive.detectStall.stateChangedAt = new Date(0);
		await("services stopped again", () -> allServices("STOPPED"), 30);

		CvFailoverClient voter = start("rootPath=/vote");
		// a lock held elsewhere keeps the vote from claiming the node
		String lock = zk.create("/vote/locks/x-", null, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
		set("/vote/activeNode", "0");
		await("voting state", () -> voter.detectStall.state == CurrentCSNodeState.StateVoting, 30);
		Thread.sleep(2000);
		// Releasing the foreign lock before backdating lets the next attempt take the lock and
		// write "1".
		zk.delete(lock, -1);
		voter.detectStall.stateChangedAt = new Date(0);
		await("declared active", () -> "1".equals(data("/vote/activeNode")), 30);
	}
}
