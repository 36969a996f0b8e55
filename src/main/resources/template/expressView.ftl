<#ftl auto_esc=false>
<#-- 规则条件表达式：各值已由插件转义，此处不再转义；括号组闭合处换行 -->
<div>
<#list expresses as express>
<span>${express.leftBracket!}${express.param!} ${express.comparisonOpt!} ${express.value!}${express.rightBracket!}<#if express.logic??> ${express.logic}</#if></span><#t>
<#if express.br??><br/>${"\n"}<#else>${" "}</#if><#t>
</#list>
</div>
