-- /ext/h1.ext of the local server stand-in: the handler util.LuaScriptRunner loads for script
-- version 1. main() gets a download source's script and answers the text the downloader uses:
-- here the script's own lines, trimmed, blank ones left out.
function main(script)
  local out = {}
  for line in string.gmatch(script, "[^\n]+") do
    local t = string.gsub(line, "^%s*(.-)%s*$", "%1")
    if t ~= "" then table.insert(out, t) end
  end
  return table.concat(out, "\n")
end
