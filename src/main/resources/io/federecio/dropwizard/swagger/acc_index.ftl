<#-- @ftlvariable name="" type="io.federecio.dropwizard.swagger.SwaggerView" -->
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <title>${title!"GI Agent"}</title>
    <link rel="stylesheet" type="text/css" href="${swaggerAssetsPath}/swagger-ui.css">
</head>
<body>
<div id="swagger-ui"></div>
<script src="${swaggerAssetsPath}/swagger-ui-bundle.js"></script>
<script>
    window.onload = function () {
        window.ui = SwaggerUIBundle({
            url: "${contextPath}/swagger.json",
            dom_id: "#swagger-ui",
            validatorUrl: <#if validatorUrl??>"${validatorUrl}"<#else>null</#if>
        });
    };
</script>
</body>
</html>
