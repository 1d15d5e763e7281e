/*
 * Keeps a final reference to the BranchLoginFragment given at construction and exposes nothing
 * else.
 */
package com.velbevik.view.account.login;

final class BranchLoginHolder {
	private final BranchLoginFragment fragment;

	public BranchLoginHolder(BranchLoginFragment fragment) {
		this.fragment = fragment;
	}
}
