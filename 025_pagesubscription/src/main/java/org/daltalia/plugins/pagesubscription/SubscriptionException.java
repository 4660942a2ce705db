package org.daltalia.plugins.pagesubscription;

/**
 * Problem that can occur when using subscription services.
 */
public class SubscriptionException extends RuntimeException
{ 
    /**
     * Type of problem that occurred while using subscription services.
     */
    public enum Type 
    {
        /** An entity already exists */
        ALREADY_EXIST,

        /** User has no access to the subscription */
        NO_ACCESS,
        
        /** Unknown problem. */
        UNKNOWN;
    }
    
    /**
     * UNKNOWN unless a constructor taking a Type is used. Those constructors store the argument as
     * given, so getType() may return null.
     */
    private Type _type;
    
    /**
     * Constructor.
     * Constructs a subscription exception with {@code null} as its error detail message.
     */
    public SubscriptionException()
    {
        // It is unchecked, so callers are not forced to catch it.
        super();
        _type = Type.UNKNOWN;
    }
    
    /**
     * Constructor.
     * Constructs a subscription exception with the specified detail message.
     * 
     * @param message the detail message, saved for later retrieval by the {@link Exception#getMessage()} method.
     */
    public SubscriptionException(String message)
    {
        super(message);
        _type = Type.UNKNOWN;
    }
    
    /**
     * Constructor.
     * Constructs a subscription exception with the specified detail message and with a {@link Type}.
     * 
     * @param message the detail message, saved for later retrieval by the {@link Exception#getMessage()} method.
     * @param type the type of the exception as a {@link Type} enum.
     */
    public SubscriptionException(String message, Type type)
    {
        super(message);
        // The type lets callers tell ALREADY_EXIST and NO_ACCESS apart from other failures without
        // parsing the message.
        _type = type;
    }
    
    /**
     * Constructor.
     * Constructs a subscription exception with the specified detail message and cause.
     * 
     * @param message the detail message, saved for later retrieval by the {@link Exception#getMessage()} method.
     * @param cause the cause, saved for later retrieval by the {@link Exception#getCause()} method.  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public SubscriptionException(String message, Throwable cause)
    {
        super(message, cause);
        _type = Type.UNKNOWN;
    }
    
    /**
     * Constructor.
     * Constructs a subscription exception with the specified detail message, a {@link Type} and cause.
     * 
     * @param message the detail message, saved for later retrieval by the {@link Exception#getMessage()} method.
     * @param cause the cause, saved for later retrieval by the {@link Exception#getCause()} method.  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     * @param type the type of the exception as a {@link Type} enum.
     */
    public SubscriptionException(String message, Throwable cause, Type type)
    {
        // Keeps the cause for stack traces while still carrying a type for callers that branch on
        // it.
        super(message, cause);
        _type = type;
    }
  
    /**
     * Constructor.
     * Constructs a subscription exception with the specified cause and no error detail message.
     * 
     * @param cause the cause, saved for later retrieval by the {@link Exception#getCause()} method.  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    public SubscriptionException(Throwable cause)
    {
        super(cause);
        _type = Type.UNKNOWN;
    }

    /**
     * Constructor.
     * Constructs a subscription exception with the specified cause and a {@link Type} but no error detail message.
     * 
     * @param cause the cause, saved for later retrieval by the {@link Exception#getCause()} method.  (A <tt>null</tt> value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     * @param type the type of the exception as a {@link Type} enum.
     */
    public SubscriptionException(Throwable cause, Type type)
    {
        super(cause);
        _type = type;
    }
    
    /**
     * Get the type of this exception
     * @return the type
     */
    public Type getType()
    {
        // Callers branching on the type should handle UNKNOWN, the value every constructor without
        // a Type sets.
        return _type;
    }

}
