public class HtmlEscaper
{


 /**
  * 0..9 gain a leading zero, so 7 gives "07"; negatives and values from 10 up are returned as they
  * are.
  */
 static String padTwoDigits(int _in)
 {
  if( _in< 10 && _in >= 0)
   {
   StringBuffer result= new StringBuffer("0");
   result.append(_in);
   return result.toString();
   }
  else
   return Integer.toString(_in);
 }

 static String baseFileName(String _in)
 {
  // "dir/map.png" gives "map". The last dot must come after the last slash, otherwise substring
  // throws.
  return _in.substring(_in.lastIndexOf("/")+ 1, _in.lastIndexOf("."));
 }


 static String escapeHtml(String _in)
 {
  StringBuffer result= new StringBuffer(_in);
  // Ampersands go first; otherwise the & of later entities would be escaped again, turning "<"
  // into "&amp;lt;".
  escapeAmpersands(result);
  escapeQuotes(result);
  escapeLessThan(result);
  escapeGreaterThan(result);
  
  return result.toString();

 }
 
 static StringBuffer escapeQuotes(StringBuffer _in)
 {int pos;
  // The step equals the entity length, so the next search starts right after the inserted text:
  // a"b becomes a&quot;b and the search resumes at 7.
  for(pos=0;pos<_in.length();pos+=6)
    {
    pos= _in.indexOf("\"", pos);
    if(pos<0) break;
    _in.deleteCharAt(pos);
    _in.insert(pos,"&quot;");
    }
  return _in;
 }
 
 
 static StringBuffer escapeLessThan(StringBuffer _in)
 {int pos;
  for(pos=0;pos<_in.length();pos+=4)
    {
    pos= _in.indexOf("<", pos);
    if(pos<0) break;
    _in.deleteCharAt(pos);
    _in.insert(pos,"&lt;");
    }
  return _in;
 }
 
 
 static StringBuffer escapeGreaterThan(StringBuffer _in)
 {int pos;
  for(pos=0;pos<_in.length();pos+=4)
    {
    pos= _in.indexOf(">", pos);
    if(pos<0) break;
    _in.deleteCharAt(pos);
    _in.insert(pos,"&gt;");
    }
  return _in;
 }

 static StringBuffer escapeAmpersands(StringBuffer _in)
 {int pos;
  for(pos=0;pos<_in.length();pos+=5)
    {
    pos= _in.indexOf("&", pos);
    if(pos<0) break;
    _in.deleteCharAt(pos);
    _in.insert(pos,"&amp;");
    }
  return _in;
 }



 

}
