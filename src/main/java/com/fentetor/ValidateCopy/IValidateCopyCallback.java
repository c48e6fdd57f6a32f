package com.fentetor.ValidateCopy;

public interface IValidateCopyCallback {

	// No licence check is needed (demo product, or already checked).
	public void noNeed();

	// The licence check passed.
	public void allow();

	// The licence check failed; message tells the user why.
	public void dontAllow(String message);
}
