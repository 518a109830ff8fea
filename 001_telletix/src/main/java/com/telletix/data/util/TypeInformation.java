package com.telletix.data.util;

/**
 * The type of a value in a query: its .NET type name and the Java type that holds it.
 */
public class TypeInformation {

	private final String typeName;
	private final Class<?> clrType;

	/** Type of a .NET type name such as System.Int32 or System.String[]. */
	public TypeInformation(String typeName) {
		this.typeName = typeName;
		this.clrType = TypeHelper.getDataType(typeName);
	}

	/** Type of a Java class. */
	public TypeInformation(Class<?> clrType) {
		this.typeName = TypeUtils.getDotNetType(clrType);
		this.clrType = clrType;
	}

	public Class<?> getClrType() {
		return clrType;
	}

	public boolean isArray() {
		return clrType.isArray();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TypeInformation && ((TypeInformation) obj).typeName.equals(typeName);
	}

	@Override
	public int hashCode() {
		return typeName.hashCode();
	}

	@Override
	public String toString() {
		return typeName;
	}
}
