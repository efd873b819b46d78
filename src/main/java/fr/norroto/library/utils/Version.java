package fr.norroto.library.utils;

public class Version {
	private int m_Major;
	private int m_Minor;
	private int m_Build;
	private int m_Beta;

	public Version(int major, int minor, int build, int beta) {
		m_Major = major;
		m_Minor = minor;
		m_Build = build;
		m_Beta = beta;
	}

	public Version(int major, int minor, int build) {
		this(major, minor, build, 0);
	}

	public Version() {
		this(0, 0, 0, 0);
	}

	public Version(String version) {
		setVersion(version);
	}

	/**
	 * Compare two versions
	 * @param f First version
	 * @param s Version to compare to f
	 * @return 1 : s is higher than f, 0 : s equals f, -1 : s is lower than f.
	 */
	static public int compare(String f, String s) {
		int iRet = 0;
		// Split the versions
		String[] first = f.split("\\.");
		String[] second = s.split("\\.");

		// Construct versions
		int nMajorF = 0;
		int nMinorF = 0;
		int nBuildF = 0;
		int nMajorS = 0;
		int nMinorS = 0;
		int nBuildS = 0;

		// Setup versions
		if (first.length > 0)
			nMajorF = Integer.valueOf(first[0]).intValue();
		if (first.length > 1)
			nMinorF = Integer.valueOf(first[1]).intValue();
		if (first.length > 2)
			nBuildF = Integer.valueOf(first[2]).intValue();
		if (second.length > 0)
			nMajorS = Integer.valueOf(second[0]).intValue();
		if (second.length > 1)
			nMinorS = Integer.valueOf(second[1]).intValue();
		if (second.length > 2)
			nBuildS = Integer.valueOf(second[2]).intValue();

		// Compare
		if (nMajorS > nMajorF || (nMajorS == nMajorF && nMinorS > nMinorF) || (nMajorS == nMajorF && nMinorS == nMinorF && nBuildS > nBuildF))
			iRet = 1;
		else if (nMajorS == nMajorF && nMinorS == nMinorF && nBuildS == nBuildF)
			iRet = 0;
		else
			iRet = -1;

		// Return result
		return iRet;
	}

	/**
	 * Compare two versions
	 * @param s Version to compare to this
	 * @return 1 : s is higher than this, 0 : s equals this, -1 : s is lower than this.
	 */
	public int compare(String s) {
		// Major, minor and build only: toString adds a beta suffix, or x.x.x for 0.0.0.
		return compare(m_Major + "." + m_Minor + "." + m_Build, s);
	}

	/**
	 * Met à jour la version
	 * @param major Version majeur
	 * @param minor Version mineur
	 * @param build Numero de build
	 * @param beta Numero de beta
	 */
	public void setVersion(int major, int minor, int build, int beta) {
		m_Major = major;
		m_Minor = minor;
		m_Build = build;
		m_Beta = beta;
	}

	/**
	 * Met à jour la version
	 * @param major Version majeur
	 * @param minor Version mineur
	 * @param build Numero de build
	 */
	public void setVersion(int major, int minor, int build) {
		setVersion(major, minor, build, 0);
	}

	/**
	 * Met à jour la version
	 * @param version Version à copier
	 */
	public void setVersion(Version version) {
		setVersion(version.getMajor(), version.getMinor(), version.getBuild(), version.getBeta());
	}

	/**
	 * Split the version into parts
	 * @param version Version to split
	 */
	public void setVersion(String version) {
		// Split the version
		int major = 0;
		int minor = 0;
		int build = 0;
		int beta = 0;
		String[] v = version.split("\\.");

		// Construct parts
		if (v.length > 0)
			major = Integer.valueOf(v[0]);
		if (v.length > 1)
			minor = Integer.valueOf(v[1]);
		if (v.length > 2) {
			String[] s = v[2].split("\\-B");
			if (s.length > 0)
				build = Integer.valueOf(s[0]);
			if (s.length > 1)
				beta = Integer.valueOf(s[1]);
		}
		// Put the version to object
		setVersion(major, minor, build, beta);
	}

	/**
	 * Get the major version
	 */
	public int getMajor() {
		return m_Major;
	}

	/**
	 * Get the minor version
	 */
	public int getMinor() {
		return m_Minor;
	}

	/**
	 * Get the build version
	 */
	public int getBuild() {
		return m_Build;
	}

	/**
	 * Get the beta version
	 */
	public int getBeta() {
		return m_Beta;
	}

	@Override
	public String toString() {
		String szVersion = "";
		if (m_Major == 0 && m_Minor == 0 && m_Build == 0)
			szVersion = "x.x.x";
		else {
			szVersion = String.valueOf(m_Major) + "." + String.valueOf(m_Minor) + "." + String.valueOf(m_Build);
			if (m_Beta > 0)
				szVersion += "-B" + String.valueOf(m_Beta);
		}

		return szVersion;
	}
}
