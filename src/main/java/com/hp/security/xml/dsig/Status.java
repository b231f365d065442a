/*
 * Collects the outcome of verifying a signature: an overall error code, separate codes for the
 * signature and SignedInfo, and one entry per reference and per manifest. Verifying code registers
 * entries with addReferenceStatus or addManifestStatus, which start each entry at OK, and then
 * marks failures through the returned object's setStatus. Query methods filter these lists for
 * non-OK entries. printStatus renders everything as tab-separated text, and toString(boolean)
 * captures that text as a string. Status codes are short indexes into message tables, so every
 * value stored must stay within the range of the table it is printed with.
 */
package com.hp.security.xml.dsig;

import com.hp.security.xml.common.util.DOMUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Status
	{

	public final static short OK = 0;
	public final static short INVALID_REFERENCE = 1;
	public final static short INVALID_SIGNATURE = 2;
	public final static short INVALID_ALGORITHM = 3;

	/**
	 * Indexed directly by the codes above, 0 to 3. For example, INVALID_SIGNATURE (2) prints
	 * "Signature verification failure", and any other value makes toString(short) throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String [] m_StatusString = { 	"Success", //$NON-NLS-1$
					"Reference verification failure", //$NON-NLS-1$
					"Signature verification failure", //$NON-NLS-1$
					"Algorithm is not supported" //$NON-NLS-1$
			   	};
	
	/**
	 * Kept in the order the entries were added, and every printing and query method walks them in
	 * that order.
	 */
	private Vector  m_references = new Vector();
	private Vector  m_manifests = new Vector();

	private short m_SignedInfoStatus = OK;
	private short m_SignatureStatus  = OK;

	/**
	 * The overall result, and the only value isSuccess reads. The signature, SignedInfo and
	 * per-entry codes are never folded into it here, so the caller must set it.
	 */
	private short m_Error = OK;

	/**
	 * @return the m_SignatureStatus
	 */
	public short getSignatureStatus()
		{
		return m_SignatureStatus;
		}

	/**
	 * @param m_SignatureStatus the m_SignatureStatus to set
	 */
	public void setSignatureStatus(short m_SignatureStatus)
		{
		this.m_SignatureStatus = m_SignatureStatus;
		}

	/**
	 * @return the m_SignedInfoStatus
	 */
	public short getSignedInfoStatus()
		{
		return m_SignedInfoStatus;
		}

	/**
	 * @param m_SignedInfoStatus the m_SignedInfoStatus to set
	 */
	public void setSignedInfoStatus(short m_SignedInfoStatus)
		{
		this.m_SignedInfoStatus = m_SignedInfoStatus;
		}

	/**
	 * @return the m_Error
	 */
	public short getError()
		{
		return m_Error;
		}

	/**
	 * @param m_Error the m_Error to set
	 */
	public void setError(short m_Error)
		{
		this.m_Error = m_Error;
		}

	public boolean isSuccess()
		{
		return (m_Error == OK);
		}

	/**
	 * Returns the live internal Vector rather than a copy, so a caller that changes the list
	 * changes this Status.
	 */
	public List getReferenceStatusList()
		{
		return m_references;
		}

	public List getManifestStatusList()
		{
		return m_manifests;
		}

	/**
	 * Builds a new list on each call and keeps the original order. The result is empty, not null,
	 * when nothing failed.
	 */
	public List getFailedReferenceList()
		{
		Vector vector = new Vector();
		for (Iterator iter = m_references.iterator(); iter.hasNext();)
			{
			ReferenceStatus ref = (ReferenceStatus)iter.next();
			if (ref.getStatus() != OK)
				vector.add(ref);
			}
		return vector;
		}

	public List getFailedManifestList()
		{
		Vector vector = new Vector();
		for (Iterator iter = m_manifests.iterator(); iter.hasNext();)
			{
			ManifestStatus man = (ManifestStatus)iter.next();
			if (man.getStatus() != OK)
				vector.add(man);
			}
		return vector;
		}

	/**
	 * Returns the earliest added reference whose status is not OK, or null if every reference
	 * passed or none were added.
	 */
	public ReferenceStatus getFailedReference()
		{
		ReferenceStatus ref = null;
		for (Iterator iter = m_references.iterator(); iter.hasNext(); )
			{
			ref = (ReferenceStatus)iter.next();
			if (ref.getStatus() != OK)
				return ref;
			}
		return null;
		}

	public ManifestStatus getFailedManifest()
		{
		ManifestStatus man = null;
		for (Iterator iter = m_manifests.iterator(); iter.hasNext(); )
			{
			man = (ManifestStatus)iter.next();
			if (man.getStatus() != OK)
				return man;
			}
		return null;
		}

	public String toString(short status)
		{
		// The argument must be one of the outer codes 0 to 3. Reference-specific codes have their
		// own table in ReferenceStatus.
		return m_StatusString[status];
		}

	/**
	 * Prints the overall status, followed by the signature, SignedInfo, manifest
	 * and reference statuses; unless verbose, only failures are printed for these.
	 * @param output
	 * @param verbose
	 */
	public void printStatus (PrintStream output, boolean verbose)
		{
		String Id;
		// The overall line is printed even when it is OK. The lines that follow it appear only on
		// failure unless verbose is set.
		output.println("Status:    \t" + (toString(getError())));//$NON-NLS-1$

		if ((getSignatureStatus() != OK) || verbose)
			output.println("Signature: \t" + (toString(getSignatureStatus())));//$NON-NLS-1$
		if ((getSignedInfoStatus() != OK) || verbose)
			output.println("SignedInfo:\t" + (toString(getSignedInfoStatus())));//$NON-NLS-1$

		for (Iterator iter = getManifestStatusList().iterator(); iter.hasNext(); )
			{
			ManifestStatus ms = (ManifestStatus)iter.next();
			// Reset on each pass so that a value from an earlier entry cannot be printed for this
			// one. It is then reassigned inside the isEmpty test below.
			Id = "";//$NON-NLS-1$
			if (ms.getStatus() == OK && !verbose)
				continue;
			// A manifest has no message table of its own, so its code is read through the outer
			// table. For example, 2 prints "Signature verification failure".
			output.print("Manifest:  \t" + (toString(ms.getStatus())));//$NON-NLS-1$
			output.print("\t" + (ms.getXPointer()));//$NON-NLS-1$
			if (!DOMUtils.isEmpty( (Id = ms.getId() )))
				output.print(" Id=\"" + (Id) + "\"");//$NON-NLS-1$//$NON-NLS-2$

			output.println("");//$NON-NLS-1$
			}

		for (Iterator iter = getReferenceStatusList().iterator(); iter.hasNext(); )
			{
			ReferenceStatus ref = (ReferenceStatus)iter.next();
			Id = "";//$NON-NLS-1$
			if (ref.getStatus() == OK && !verbose)
				continue;
			// Uses the reference's own table, so code 1 prints "Reference is not resolved"
			// (CANNOT_RESOLVE) rather than the outer meaning of 1.
			output.print("Reference: \t" + ref.toString(ref.getStatus()));//$NON-NLS-1$
			output.print("\t" + (ref.getXPointer()));//$NON-NLS-1$
			if (!DOMUtils.isEmpty( (Id = ref.getId() )))
				output.print(" Id=\"" + (Id) + "\"");//$NON-NLS-1$//$NON-NLS-2$
			if (ref.getURI() != null)
				output.print(" URI=\"" + (ref.getURI()) + "\"");//$NON-NLS-1$ //$NON-NLS-2$
			// Id is reused here as a scratch variable to hold the Type value.
			if (!DOMUtils.isEmpty( (Id = ref.getType() )))
				output.print(" Type=\"" + (Id) + "\"");//$NON-NLS-1$//$NON-NLS-2$

			output.println("");//$NON-NLS-1$
			}
		}

	public void printStatus (boolean verbose)
		{
		printStatus(System.out,verbose);
		}

	public String toString(boolean verbose)
		{
		ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
		// Output is buffered in memory and decoded with the platform default charset by
		// BAOS.toString().
		PrintStream output = new PrintStream(BAOS);
		printStatus(output, verbose);
		// The flush makes sure everything printStatus wrote has reached BAOS before it is read.
		output.flush();
		return BAOS.toString();
		}


	/**
	 * The new entry starts at OK. The caller keeps the returned object and calls setStatus on it
	 * if the reference fails.
	 */
	public ReferenceStatus addReferenceStatus(String Id, String URI, String Type, String xpointer)
		{
		ReferenceStatus refStatus = new ReferenceStatus(Id, URI, Type, xpointer);
		m_references.addElement(refStatus);
		return refStatus;
		}

	public ManifestStatus addManifestStatus(String Id, String xpointer)
		{
		ManifestStatus manStatus = new ManifestStatus(Id, xpointer);
		m_manifests.addElement(manStatus);
		return manStatus;
		}



	/**
	 * A non-static inner class, so it can be created only through an enclosing Status, as
	 * addReferenceStatus does. Its OK comes from the outer class.
	 */
	public class ReferenceStatus
		{
		/**
		 * These share the numbers 1 to 3 with the outer codes but mean different things. Check
		 * which table a value will be printed with.
		 */
		public final static short CANNOT_RESOLVE = 1;
		public final static short INVALID_DIGEST = 2;
		public final static short MISSING_DIGEST = 3;

		private String [] m_StatusString = { 	"Success", //$NON-NLS-1$
						"Reference is not resolved", //$NON-NLS-1$
						"Reference digest value is invalid", //$NON-NLS-1$
						"Reference does not have a digest value" //$NON-NLS-1$
				   	};							
		private String m_Id = null;
		private String m_URI = null;
		private String m_Type = null;
		private String m_xpointer = null;
		/**
		 * Overwritten by the constructor, which also sets it to OK.
		 */
		private short m_status = OK;

		public ReferenceStatus(String Id, String URI, String Type, String xpointer)
			{
			m_Id = Id;
			m_URI = URI;
			m_Type = Type;
			m_xpointer = xpointer;
			m_status = OK;
			}

		/**
		 * @param status the m_status to set
		 */
		public void setStatus(short status)
			{
			m_status = status;
			}

		/**
		 * @return the m_status
		 */
		public short getStatus()
			{
			return m_status;
			}

		/**
		 * @return the m_Id
		 */
		public final String getId()
			{
			return m_Id;
			}

		/**
		 * @return the m_URI
		 */
		public final String getURI()
			{
			return m_URI;
			}

		/**
		 * @return the m_Type
		 */
		public final String getType()
			{
			return m_Type;
			}

		/**
		 * @return the xpointer
		 */
		public final String getXPointer()
			{
			return m_xpointer;
			}

		public String toString(short status)
			{
			return m_StatusString[status];
			}
		}

	/**
	 * Defines no status codes of its own. Callers set outer codes, and printStatus prints them
	 * with the outer table.
	 */
	public class ManifestStatus
		{

		private String m_Id;
		private String m_xpointer;
		private short m_status = OK;

		public ManifestStatus(String Id, String xpointer)
			{
			m_Id = Id;
			m_xpointer = xpointer;
			m_status = OK;
			}

		/**
		 * @param status the m_status to set
		 */
		public void setStatus(short status)
			{
			m_status = status;
			}

		/**
		 * @return the m_status
		 */
		public short getStatus()
			{
			return m_status;
			}

		/**
		 * @return the id
		 */
		public final String getId()
			{
			return m_Id;
			}

		/**
		 * @return the xPointer
		 */
		public final String getXPointer()
			{
			return m_xpointer;
			}
		}
	}
