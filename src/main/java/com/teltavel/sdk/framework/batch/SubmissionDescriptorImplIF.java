package com.teltavel.sdk.framework.batch;

/**
 * Where the version field lies in the header record of a submission, which is filled in just
 * before the submission is sent.
 */
public interface SubmissionDescriptorImplIF
{
	/**
	 * @return the position of the version field in the header record, 1 based
	 */
	public int getVersionPosition();

	/**
	 * @return the length of the version field
	 */
	public int getVersionLength();
}
