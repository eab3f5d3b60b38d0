/**
 * Holds a token's kind, text and begin and end line and column, with links next and specialToken;
 * create returns a new empty Token for every kind.
 */
public class Token{
  
                public int kind;
     
               public int beginLine;
   
   public int beginColumn;
                  
   public int endLine;
      
   public  int  endColumn;
  
   public String text;

   
   public Token next;
  
      
   public Token specialToken;

  
   public String toString()
   {
      return text;
   }

   
   
   public static final Token create(int ofKind)
    {
       switch(ofKind)
       {
        default :
 return new Token();
       }
    }
   
}
