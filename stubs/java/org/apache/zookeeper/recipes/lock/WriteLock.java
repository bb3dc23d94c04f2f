/*
 * Stand-in for ZooKeeper's lock recipe (zookeeper-recipes-lock), which no registry here serves.
 * Only what Voting calls: lock() does not wait; the client whose ephemeral sequential child has
 * the lowest sequence owns the lock, any other client is simply not owner.
 */
package org.apache.zookeeper.recipes.lock;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

public class WriteLock {
	private final ZooKeeper zk;
	private final String dir;
	private final List<ACL> acl;
	private String id;
	private boolean owner;

	public WriteLock(ZooKeeper zk, String dir, List<ACL> acl) {
		this.zk = zk;
		this.dir = dir;
		this.acl = acl == null ? ZooDefs.Ids.OPEN_ACL_UNSAFE : acl;
	}

	/**
	 * ZooKeeper's recipe watches the next lower child and acquires when it goes; this stub sets no
	 * watch, so non-owners must call lock() again.
	 */
	public synchronized boolean lock() throws KeeperException, InterruptedException {
		if (id == null) {
			id = zk.create(dir + "/x-", null, acl, CreateMode.EPHEMERAL_SEQUENTIAL);
		}
		List<String> children = zk.getChildren(dir, false);
		Collections.sort(children);
		owner = id.equals(dir + "/" + children.get(0));
		return owner;
	}

	public synchronized boolean isOwner() {
		return owner;
	}

	public synchronized void unlock() throws RuntimeException {
		if (id == null) {
			return;
		}
		try {
			zk.delete(id, -1);
		} catch (KeeperException.NoNodeException e) {
		} catch (KeeperException | InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			id = null;
			owner = false;
		}
	}
}
