package com.misarel.fsm.lib.airport;

/**
 * Class for holding FCA data.
 *
 * @see  AirportInfo
 *
 */
public class FcaInfo extends AirportInfo
{
   /** Center used for FCAs */
   public static final String DEFAULT_CENTER = "ZZZ";
   /** Serial Version UUID */
   public static final long  serialVersionUID = 5793727315557114268L;

   private final ElementDefinition elementDef;

   /**
    * Constructor for FcaInfo based on the given ElementDefinition.
    *
    * @param elementDef The element definition for this fca.
    */
   public FcaInfo(ElementDefinition elementDef)
   {
      // FCAs all share the "ZZZ" center, and -1 and zero coordinates fill the remaining
      // AirportInfo fields.
      super(elementDef.getElementName(), DEFAULT_CENTER, -1, 0.0f, 0.0f);

      this.elementDef = elementDef;
   }

   /**
    * Constructor for FcaInfo based on the given name
    *
    * @param name the name of the FCA/FEA.
    */
   public FcaInfo( String name )
   {
      super( name, DEFAULT_CENTER, -1, 0.0f, 0.0f );

      this.elementDef = null;
   }

   /**
    * @return the elementDef.
    */
   public ElementDefinition getElementDef()
   {
      return elementDef;
   }

   /**
    * @param obj Object to compare.
    * @return true of Object obj is equal to this.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals( Object obj )
   {
      boolean isFound = false;

      if ( obj instanceof FcaInfo )
      {
         FcaInfo fcaInfo = (FcaInfo)obj;

         // An instance built from a name alone equals only another name-only instance with the
         // same name.
         if ( fcaInfo.elementDef == null )
         {
            isFound = (elementDef == null && fcaInfo.getName().equals(getName()));
         }
         else
         {
            // With a definition present, equality depends only on ElementDefinition.equals, and
            // names are ignored.
            isFound = fcaInfo.elementDef.equals( elementDef );
         }
      }

      return isFound;
   }

   @Override
   public int hashCode()
   {
      return elementDef != null ? elementDef.hashCode() : getName().hashCode();
   }
}
